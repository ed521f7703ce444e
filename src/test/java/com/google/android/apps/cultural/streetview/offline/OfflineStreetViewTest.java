/*
 * Tests offline Street View storage. setUp enables the feature, starts the stub server, loads an
 * exhibit, and fetches its panorama and a static pano, so the store holds "museum_hall" before
 * each test. The tests then read the store offline, send takedown messages through the
 * cloud-message receiver and GcmIntentService, or fill the store to check that a full cache
 * refuses a new panorama. The store is opened afresh each time through StreetViewSQLiteOpenHelper,
 * passing whether crypto is enabled, as the app reads it.
 */
package com.google.android.apps.cultural.streetview.offline;

import static com.google.android.apps.cultural.TestHost.onProviderThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;

import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class OfflineStreetViewTest {

  private static final String PANO = "museum_hall";
  private CulturalApplication app;
  private ContentServer server;
  private PanoAssetData pano;

  @Before
  public void setUp() throws Exception {
    app = CulturalApplication.get(RuntimeEnvironment.getApplication());
    CulturalFunctionality.setOfflineStreetViewEnabledForTesting(true);
    server = TestHost.startContentServer();
    BackgroundService service = TestHost.createBackgroundService();
    ExhibitData exhibit = onProviderThread(() -> service.getExhibit("impressionists", "v7", false));
    // Column 2 of this exhibit is expected to hold the panorama asset.
    pano = (PanoAssetData) ((AssetColumnData) exhibit.getColumnData().get(2)).getAssetData();
    // Fetching the panorama and a 400×200 static pano while online is what puts "museum_hall" into
    // the offline store.
    onProviderThread(() -> service.getPanorama("impressionists", "v7", pano.getStreetView()));
    onProviderThread(
        () -> service.getAssetStaticPano(CulturalBitmapFactory.INSTANCE, pano, new Point(400, 200)));
  }

  @After
  public void tearDown() {
    server.stop();
    CulturalFunctionality.setOfflineStreetViewEnabledForTesting(false);
  }

  @Test
  public void panoramaFetchedOnceIsServedOffline() throws Exception {
    server.stop();
    BackgroundService offline = TestHost.createBackgroundService();

    PanoramaImage image =
        onProviderThread(() -> offline.getPanorama("impressionists", "v7", pano.getStreetView()));

    assertTrue(image.getPanoHeightRad() > 0);
    assertEquals(PanoramaStatus.VALID, client().getPanoramaStatus(PANO));
  }

  @Test
  public void takedownFromTheServerRemovesAPanoramaItNoLongerServes() throws Exception {
    server.stop();
    // The restarted server's data renames the panorama's key to "old_hall", so it no longer serves
    // "museum_hall", and the takedown removes the stored copy.
    server = TestHost.startContentServer(json -> json.replace("\"museum_hall\":", "\"old_hall\":"));

    receiveTakedown();

    assertEquals(PanoramaStatus.NOT_FOUND, client().getPanoramaStatus(PANO));
  }

  @Test
  public void takedownOfAChangedPanoramaFetchesItsNewVersion() throws Exception {
    server.stop();
    // Raising offlineVersion from 3 to 4 marks the panorama as changed, so the takedown fetches it
    // again instead of removing it.
    server = TestHost.startContentServer(
        json -> json.replace("\"offlineVersion\": 3", "\"offlineVersion\": 4"));

    receiveTakedown();

    assertEquals(PanoramaStatus.VALID, client().getPanoramaStatus(PANO));
    // Exactly one static Street View resource request reaches the restarted server: the refetch.
    assertEquals(1, server.getReceivedRequests().stream().filter(
        body -> body.hasGetResource() && body.getGetResource().hasStaticStreetView()).count());
    for (String table : new String[] {"panorama", "thumbnail"}) {
      // Both the panorama table and the thumbnail table must hold one row for the id, with VALID
      // stored by its ordinal and version 4.
      try (Cursor stored = new StreetViewSQLiteOpenHelper(app, app.getCrypto().isEnabled())
          .getReadableDatabase().rawQuery("SELECT status, offline_version FROM " + table
              + " WHERE pano_id = ?", new String[] {PANO})) {
        assertEquals(table, 1, stored.getCount());
        assertTrue(stored.moveToFirst());
        assertEquals(table, PanoramaStatus.VALID.ordinal(), stored.getInt(0));
        assertEquals(table, 4, stored.getLong(1));
      }
    }

    // A send_error message with error TooManyMessages is then expected to mark the stored panorama
    // INVALID.
    receive(new Intent().putExtra("message_type", "send_error").putExtra("error", "TooManyMessages"));

    assertEquals(PanoramaStatus.INVALID, client().getPanoramaStatus(PANO));
  }

  /** The server's takedown message for the panorama, as the app receives and handles it. */
  private void receiveTakedown() throws Exception {
    receive(new Intent().putExtra("panos", takedown(PANO)));
  }

  /** A cloud message, as the app receives and handles it. */
  private void receive(Intent extras) throws Exception {
    // The message is broadcast to the app's own package. After 200 ms, the service intent the
    // receiver started is taken from the shadow and handled in GcmIntentService directly, and 1500
    // ms more lets follow-up work finish.
    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .setPackage(app.getPackageName()).putExtras(extras);
    app.sendOrderedBroadcast(message, null);
    TestHost.settle(200);
    Intent started = shadowOf(app).getNextStartedService();
    Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    TestHost.settle(1500);
  }

  @Test
  public void fullCacheRefusesANewPanorama() throws Exception {
    client().deletePanorama(PANO);
    // "museum_hall" is deleted first so the request below must fetch it anew, then a recursive
    // query inserts 10000 rows, 'p1' to 'p10000', each with status 3, to fill the store.
    new StreetViewSQLiteOpenHelper(app, app.getCrypto().isEnabled()).getWritableDatabase().execSQL(
        "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 10000) "
            + "INSERT INTO panorama(pano_id, status) SELECT 'p' || i, 3 FROM n");
    BackgroundService service = TestHost.createBackgroundService();

    try {
      onProviderThread(() -> service.getPanorama("impressionists", "v7", pano.getStreetView()));
      fail();
    } catch (ExecutionException e) {
      // The full store refuses the panorama with ImageryUnavailableException, and it stays
      // NOT_FOUND.
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ImageryUnavailableException);
    }
    assertEquals(PanoramaStatus.NOT_FOUND, client().getPanoramaStatus(PANO));
  }

  /** The offline store, read as the app reads it. */
  private OfflineStreetViewClient client() {
    // The other two collaborators are null because these tests only read statuses and delete
    // entries.
    return new OfflineStreetViewClient(
        new StreetViewSQLiteOpenHelper(app, app.getCrypto().isEnabled()), null, null);
  }

  /** A takedown message as the server sends it: field 3 holds the panorama's id. */
  private static byte[] takedown(String panoId) throws Exception {
    // Encodes one length-delimited protobuf field, number 3, holding the id as UTF-8 bytes; flush
    // writes the buffered bytes into the stream before they are read.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CodedOutputStream out = CodedOutputStream.newInstance(bytes);
    out.writeBytes(3, ByteString.copyFromUtf8(panoId));
    out.flush();
    return bytes.toByteArray();
  }

}
