/*
 * Checks that the fullscreen asset screen shows each kind of asset in its own viewer, and that the
 * microscope fetches tiles from the stub content server only as needed. Before each test a new
 * server and BackgroundService start, and the "impressionists" exhibit is loaded through the
 * service on the provider thread; after each test the server stops. The helper open builds the
 * screen for one column of that exhibit. The helper draw renders a view offscreen so that it asks
 * for tiles. The helper tilesRequested reads the server's request log back as x,y,z keys, so a
 * test can compare what was fetched before and after a gesture.
 */
package com.google.android.apps.cultural.activity;

import static com.google.android.apps.cultural.TestHost.onProviderThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.android.apps.cultural.ui.MicroscopeImageView;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.protos.micro.cultural;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.contentserver.ContentServer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AssetFullscreenActivityTest {

  /**
   * The stub server that answers every request; its log of received requests is what the tile and
   * panorama checks read, and each test gets a fresh one.
   */
  private ContentServer server;
  private BackgroundService service;
  private ExhibitData exhibit;

  @Before
  public void setUp() throws Exception {
    server = TestHost.startContentServer();
    service = TestHost.createBackgroundService();
    // Loaded once per test so that open can take its columns; onProviderThread runs the call on
    // the provider thread and hands back its result.
    exhibit = onProviderThread(() -> service.getExhibit("impressionists", "v7", false));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * The small screen keeps the microscope small, so only the few tiles in sight are fetched and
   * the tile sets stay short and exact.
   */
  @Test
  @Config(qualifiers = "w160dp-h240dp-mdpi")
  public void imageOpensInTheMicroscopeAndZoomingFetchesOnlyVisibleDeeperTiles() throws Exception {
    AssetFullscreenActivity activity = open(1);
    MicroscopeImageView microscope = activity.findViewById(R.id.microscope);
    assertEquals(View.VISIBLE, microscope.getVisibility());
    draw(microscope);
    // A snapshot of what the first draw fetched at the starting zoom; tilesRequested builds a new
    // set on each call, so later requests don't change this one.
    Set<String> before = tilesRequested();
    assertFalse(before.isEmpty());

    MicroscopeImageView.OnScaleGestureListener pinch = microscope.getOnScaleGestureListener();
    // The detector always reports a 4x zoom centred on the top-left corner, so the deeper tiles in
    // sight are the ones at the origin.
    ScaleGestureDetector detector = new ScaleGestureDetector(activity, pinch) {
      @Override public float getScaleFactor() { return 4f; }
      @Override public float getFocusX() { return 0f; }
      @Override public float getFocusY() { return 0f; }
    };
    // Begin, scale, end is the order a real pinch delivers, so the view sees a whole gesture.
    pinch.onScaleBegin(detector);
    pinch.onScale(detector);
    pinch.onScaleEnd(detector);
    draw(microscope);

    // Keys are x,y,z: at level 1 the view needed at least the two tiles of the top row.
    assertTrue(before.toString(), before.containsAll(Set.of("0,0,1", "1,0,1")));
    Set<String> after = tilesRequested();
    // Removing the first snapshot leaves only what the zoom added. Zoomed at the origin, the only
    // level-2 tile in sight is 0,0,2, so fetching any other deeper tile fails this check.
    after.removeAll(before);
    assertEquals(Set.of("0,0,2"), after);
    assertEquals(View.GONE, activity.findViewById(R.id.loading_progress_bar).getVisibility());
  }

  @Test
  public void panoramaOpensInThePanoramaView() throws Exception {
    AssetFullscreenActivity activity = open(2);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.panorama_view).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.microscope).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.loading_progress_bar).getVisibility());
    assertTrue(server.getReceivedRequests().stream().anyMatch(
        body -> body.hasGetResource() && body.getGetResource().hasStreetView()));
  }

  /**
   * Takes the asset of the given column of the exhibit (1 is an image, 2 a panorama in this data),
   * runs the screen through setup to resumed, and settles 2000 ms so the server's replies arrive.
   */
  private AssetFullscreenActivity open(int column) throws Exception {
    AssetColumnData data = (AssetColumnData) exhibit.getColumnData().get(column);
    Intent intent = AssetFullscreenActivity.createIntent(RuntimeEnvironment.getApplication(),
        data.getAssetData(), exhibit.getShareData(), column);
    AssetFullscreenActivity activity =
        Robolectric.buildActivity(AssetFullscreenActivity.class, intent).setup().get();
    TestHost.settle(2000);
    return activity;
  }

  /**
   * Native graphics give the bitmap real pixels, so getPixel can tell image from empty space.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void securedImageTilesNeedTheirTokenAndAreDecryptedWholeAtTheEdge() throws Exception {
    ExhibitData gardens = onProviderThread(() -> service.getExhibit("gardens", "v1", false));
    MicroscopeZoomAssetData garden = (MicroscopeZoomAssetData)
        ((AssetColumnData) gardens.getColumnData().get(1)).getAssetData();
    assertTrue(garden.isSecured());
    // The token the secured image needs; it is passed with each tile request below.
    String token = onProviderThread(() -> service.getMicroscopeToken("gardens", "v1", "garden"));

    // Asks for x 1, y 0 at level 1, the second tile in the top row, in the same x,y,z order as the
    // tile keys.
    Bitmap tile = onProviderThread(() -> service.getMicroscopeTile(
        CulturalBitmapFactory.INSTANCE, garden, 1, 0, 1, token));
    // Level 1 of the 560 x 420 garden is 280 x 210: its second tile holds 24 x 210 pixels of
    // it, in a whole tile whose rest is empty.
    assertEquals(256, tile.getWidth());
    assertEquals(256, tile.getHeight());
    // With 280 - 256 = 24 columns of image in this tile, x 10 falls on the image and x 100 past
    // it, and y 230 lies below the 210 rows, so both of those are the empty black fill.
    assertNotEquals(Color.BLACK, tile.getPixel(10, 100));
    assertEquals(Color.BLACK, tile.getPixel(100, 100));
    assertEquals(Color.BLACK, tile.getPixel(10, 230));

    try {
      // The same request with one extra character on the token must be refused; onProviderThread
      // surfaces the failure as an ExecutionException whose cause is the service's IOException.
      onProviderThread(() -> service.getMicroscopeTile(
          CulturalBitmapFactory.INSTANCE, garden, 0, 0, 1, token + "x"));
      fail();
    } catch (ExecutionException refused) {
      assertTrue(refused.getCause() instanceof IOException);
    }
  }

  /** Draws the view, as the screen would, and lets the tiles that it asks for arrive. */
  private static void draw(View view) throws Exception {
    // The bitmap takes the view's laid-out size; Bitmap.createBitmap throws on a zero width or
    // height, so the view must already be laid out.
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
        Bitmap.Config.ARGB_8888)));
    TestHost.settle(1500);
  }

  /** The microscope tiles that the server was asked for, as x,y,z. */
  private Set<String> tilesRequested() {
    // LinkedHashSet counts a tile asked for twice only once and keeps the order of first request;
    // the caller gets its own set and may change it.
    Set<String> tiles = new LinkedHashSet<>();
    for (cultural.mobile.MobileRequest.RequestBody body : server.getReceivedRequests()) {
      if (body.hasGetResource() && body.getGetResource().hasMicroscopeTile()) {
        cultural.mobile.GetResourceRequest.MicroscopeTile tile =
            body.getGetResource().getMicroscopeTile();
        tiles.add(tile.getX() + "," + tile.getY() + "," + tile.getZ());
      }
    }
    return tiles;
  }
}
