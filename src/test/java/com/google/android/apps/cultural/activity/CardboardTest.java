/*
 * Tests the Cardboard screens: the exhibit grid, the viewer that steps through an exhibit, the
 * grid's error dialog when a cover can't load, and the text rendering used in the scene. Each test
 * starts a stub content server and a BackgroundService and stops the server afterwards. Frames are
 * drawn with CardboardFrames.render, with TestHost.settle in between so that loads started by one
 * pass have arrived before the next. The helper next pulls the trigger and renders the stop it
 * leads to.
 */
package com.google.android.apps.cultural.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.cardboard.CardboardPanoramaViewRenderer;
import com.google.android.apps.cultural.cardboard.GeometryHelper;
import com.google.vrtoolkit.cardboard.CardboardFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.contentserver.ContentServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardboardTest {

  private ContentServer server;

  @Before
  public void setUp() throws Exception {
    server = TestHost.startContentServer();
    // Made for its effect on the app; the test keeps no reference to it.
    TestHost.createBackgroundService();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void gridRendersAndTheTriggerOpensTheExhibitInSight() throws Exception {
    CardboardExhibitListActivity grid =
        Robolectric.buildActivity(CardboardExhibitListActivity.class).setup().get();
    TestHost.settle(2000);
    // The first pass asks for the grid's images, the settle lets them arrive, and the second pass
    // draws them in place before the trigger is pulled.
    CardboardFrames.render(grid.getCardboardView(), 30);
    TestHost.settle(500);
    CardboardFrames.render(grid.getCardboardView(), 30);

    // The trigger opens the exhibit in sight; with the starting gaze that is "impressionists",
    // which the intent's extra must carry.
    grid.onCardboardTrigger();

    Intent next = shadowOf(grid).getNextStartedActivity();
    assertEquals(CardboardExhibitActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("impressionists", next.getStringExtra("exhibit_id"));
  }

  @Test
  public void viewerMovesToThePanoramaAndItsAudioFollows() throws Exception {
    List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    // Every stub player reports 60 seconds of media, so the guide can't run out during the test,
    // and each new player's shadow is kept for the checks.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    TestHost.createBackgroundService();
    CardboardExhibitActivity viewer = Robolectric.buildActivity(CardboardExhibitActivity.class,
        CardboardExhibitActivity.createIntent(RuntimeEnvironment.getApplication(),
            "impressionists", "v7", false, null, true)).setup().get();
    TestHost.settle(2000);
    CardboardFrames.render(viewer.getCardboardView(), 10);

    next(viewer);
    // The audio guide is the first stop after the viewer opens, and it plays on arrival.
    ShadowMediaPlayer guide = TestHost.startedPlayer(players, 1);
    assertEquals(ShadowMediaPlayer.State.STARTED, guide.getState());

    next(viewer);
    // Leaving the guide's stop stops its audio, and the new stop is the panorama, which is shown
    // by its street-view request to the server.
    assertNotEquals(ShadowMediaPlayer.State.STARTED, guide.getState());
    assertTrue(server.getReceivedRequests().stream().anyMatch(
        body -> body.hasGetResource() && body.getGetResource().hasStreetView()));

    // The panorama's annotation in sight takes the gaze cursor, and the trigger opens it.
    CardboardPanoramaViewRenderer panorama =
        ReflectionHelpers.getField(viewer, "panoramaViewRenderer");
    assertTrue(panorama.isGazeCursorActive());
    // A third trigger acts on the annotation under the cursor, after which the cursor is released.
    next(viewer);
    assertFalse(panorama.isGazeCursorActive());
  }

  @Test
  public void gridWhoseCoverFailsShowsTheErrorAndClosesOnOk() throws Exception {
    // The default server is stopped so that one serving the edited content can take its place.
    server.stop();
    // The exhibit's cover becomes its audio guide, which has no image to give.
    server = TestHost.startContentServer(json -> json.replace(
        "\"cover\": \"sunflowers\",\n      \"assets\"",
        "\"cover\": \"intro\",\n      \"assets\""));
    TestHost.createBackgroundService();
    CardboardExhibitListActivity grid =
        Robolectric.buildActivity(CardboardExhibitListActivity.class).setup().get();
    TestHost.settle(2000);

    // The OK button of the error dialog; idling the main looper runs its posted handling before
    // isFinishing is checked.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(grid.isFinishing());
  }

  @Test
  public void blankTextRendersToABlankBitmap() {
    Rect bounds = new Rect();
    // A single space gives no visible glyph, yet the call must still fill bounds and return a
    // bitmap of the same width with a positive height.
    Bitmap bitmap = GeometryHelper.renderTextToBitmap(
        " ", 400, 4, GeometryHelper.createPaint(30), bounds, Color.BLACK);

    assertEquals(bitmap.getWidth(), bounds.width());
    assertTrue(bitmap.getHeight() > 0);
  }

  /** Pulls the trigger, as the viewer's navigation does, and renders the next stop. */
  private static void next(CardboardExhibitActivity viewer) throws Exception {
    // Each trigger moves one stop; the two settles let the next stop's content load before and
    // after its first frames.
    viewer.onCardboardTrigger();
    TestHost.settle(1500);
    CardboardFrames.render(viewer.getCardboardView(), 10);
    TestHost.settle(500);
  }
}
