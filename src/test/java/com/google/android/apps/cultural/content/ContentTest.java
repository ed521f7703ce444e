/*
 * Drives the background service against a stub content server to check exhibit loading, on-disk
 * caching, precaching, expiry and validation. Each test starts a fresh server in setUp and stops
 * it in tearDown. The offline tests stop it early and then build a new BackgroundService, so
 * anything they still read must come from what the first service stored. Service calls run through
 * onProviderThread, and their failures surface as ExecutionException.
 */
package com.google.android.apps.cultural.content;

import static com.google.android.apps.cultural.TestHost.onProviderThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.content.sourcer.ExhibitValidator;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.protos.micro.cultural;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

  /**
   * The offline tests stop this themselves, and tearDown then stops it a second time.
   */
  private ContentServer server;
  private CulturalApplication app;

  @Before
  public void setUp() throws Exception {
    app = (CulturalApplication) RuntimeEnvironment.getApplication();
    server = TestHost.startContentServer();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void exhibitLoadsWithColumnsAssetsAndMetadata() throws Exception {
    BackgroundService service = TestHost.createBackgroundService();
    // The list is fetched first because getExhibit needs the exhibit hash that a list item
    // carries.
    ExhibitListItemData item =
        onProviderThread(() -> service.getExhibitList(null)).getItems().get(0);
    assertEquals("Light of the Impressionists", item.getExhibitTitleHtml());

    ExhibitData exhibit =
        onProviderThread(() -> service.getExhibit("impressionists", item.getExhibitHash(), false));

    assertEquals(2, exhibit.getStops().size());
    // stopIndexToColumnIndex maps stop 0 to its column, and the + 1 reads the column right after
    // it, which the test expects to hold the sunflowers asset with two audio tracks.
    AssetColumnData first = (AssetColumnData)
        exhibit.getColumnData().get(exhibit.stopIndexToColumnIndex(0) + 1);
    assertEquals("sunflowers", first.getResourceKey().getAssetId());
    assertEquals("Sunflowers", first.getMetadataData().getTitleHtml());
    assertEquals(2, first.getAudioList().size());
    assertTrue(first.getMetadataData().hasExtraMetadata());
  }

  @Test
  public void exhibitAndItsAudioComeBackFromTheCacheOffline() throws Exception {
    BackgroundService online = TestHost.createBackgroundService();
    String hash =
        onProviderThread(() -> online.getExhibitList(null)).getItems().get(0).getExhibitHash();
    // Fetching the exhibit and its "intro" audio while the server is up is what fills the cache
    // that the offline service reads below.
    onProviderThread(() -> online.getExhibit("impressionists", hash, false));
    byte[] audio = onProviderThread(() -> online.getAudio("impressionists", hash, "intro"));
    // From here on any network fetch fails, so both reads by the second service can pass only from
    // the cache.
    server.stop();

    BackgroundService offline = TestHost.createBackgroundService();
    assertEquals(2, onProviderThread(
        () -> offline.getExhibit("impressionists", hash, false)).getStops().size());
    assertEquals(audio.length,
        onProviderThread(() -> offline.getAudio("impressionists", hash, "intro")).length);
  }

  @Test
  public void precachedExhibitIsCompleteOffline() throws Exception {
    BackgroundService online = TestHost.createBackgroundService();
    String hash =
        onProviderThread(() -> online.getExhibitList(null)).getItems().get(0).getExhibitHash();
    // Waiting on the submitted future covers only the initExhibits call itself;
    // TestHost.settle(3000) follows so work it queued can finish before the server stops.
    app.getProviderExecutor().submit(online::initExhibits).get();
    TestHost.settle(3000);
    server.stop();

    BackgroundService offline = TestHost.createBackgroundService();
    ExhibitData exhibit = onProviderThread(() -> offline.getExhibit("impressionists", hash, false));
    assertEquals(2, exhibit.getStops().size());
    // "sunflowers_guide" was never requested directly, so finding it offline shows that precaching
    // fetched it.
    assertTrue(onProviderThread(
        () -> offline.getAudio("impressionists", hash, "sunflowers_guide")).length > 0);
  }

  @Test
  public void expiredExhibitIsDroppedWhenTheListReloads() throws Exception {
    // An expiration of zero hours makes the stored exhibit count as expired as soon as any time
    // has passed.
    AndroidPreferences.get(app).setExhibitExpirationTimeInHours(0);
    BackgroundService online = TestHost.createBackgroundService();
    String hash =
        onProviderThread(() -> online.getExhibitList(null)).getItems().get(0).getExhibitHash();
    onProviderThread(() -> online.getExhibit("impressionists", hash, false));
    // The 5 ms sleep moves the clock past the exhibit's store time before the list reloads, and
    // reloading the list is the step that drops it.
    Thread.sleep(5);
    onProviderThread(() -> online.getExhibitList(null));
    server.stop();

    // With the server stopped and the cached exhibit dropped, getExhibit has nowhere to load from,
    // so it has to fail.
    try {
      onProviderThread(
          () -> TestHost.createBackgroundService().getExhibit("impressionists", hash, false));
      fail();
    } catch (ExecutionException expected) {
    }
  }

  @Test
  public void validatorRefusesAnExhibitMissingAnAsset() {
    // The bundle below validates because the panel's only cell names "a1", which is among its
    // assets.
    cultural.Schema.PropertySpec spec = new cultural.Schema.PropertySpec().setSchemaKeyHash(1);
    cultural.Asset asset = new cultural.Asset().setId("a1").setType(1);
    assertTrue(ExhibitValidator.validate(
        new cultural.mobile.ExhibitWithResource().setExhibit(exhibitShowing("a1"))
            .addAsset(asset).addPropertySpec(spec)).valid);

    // The same bundle whose cell names "a2" instead, which no asset matches, must be reported as a
    // fatal missing asset.
    ExhibitValidator.ExhibitValidatorResult result = ExhibitValidator.validate(
        new cultural.mobile.ExhibitWithResource().setExhibit(exhibitShowing("a2"))
            .addAsset(asset).addPropertySpec(spec));
    assertFalse(result.valid);
    assertTrue(result.getDebugErrorMessage(),
        result.getDebugErrorMessage().contains("asset|a2|MISSING|fatal"));
  }

  /**
   * Builds an exhibit whose cover is asset "a1" and whose single panel column holds one cell
   * showing the given asset id.
   */
  private static cultural.Exhibit exhibitShowing(String assetId) {
    return new cultural.Exhibit().setCoverAsset(new cultural.AssetInfo().setAssetId("a1"))
        .setPanel(new cultural.ExhibitPanel().addColumn(new cultural.ExhibitPanel.Column()
            .addCell(new cultural.ExhibitPanel.Cell()
                .setAsset(new cultural.AssetInfo().setAssetId(assetId)))));
  }

}
