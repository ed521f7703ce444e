package com.google.android.apps.cultural.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.apps.cultural.TestHost;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardboardTest {

  private ContentServer server;

  @Before
  public void setUp() throws Exception {
    server = TestHost.startContentServer();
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
    CardboardFrames.render(grid.getCardboardView(), 30);
    TestHost.settle(500);
    CardboardFrames.render(grid.getCardboardView(), 30);

    grid.onCardboardTrigger();

    Intent next = shadowOf(grid).getNextStartedActivity();
    assertEquals(CardboardExhibitActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("impressionists", next.getStringExtra("exhibit_id"));
  }

  @Test
  public void viewerMovesToThePanoramaAndItsAudioFollows() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    TestHost.createBackgroundService();
    CardboardExhibitActivity viewer = Robolectric.buildActivity(CardboardExhibitActivity.class,
        CardboardExhibitActivity.createIntent(RuntimeEnvironment.getApplication(),
            "impressionists", "v7", false, null, true)).setup().get();
    TestHost.settle(2000);
    CardboardFrames.render(viewer.getCardboardView(), 10);

    next(viewer);
    ShadowMediaPlayer guide = players.get(players.size() - 1);
    assertEquals(ShadowMediaPlayer.State.STARTED, guide.getState());

    next(viewer);
    assertNotEquals(ShadowMediaPlayer.State.STARTED, guide.getState());
    assertTrue(server.getReceivedRequests().stream().anyMatch(
        body -> body.hasGetResource() && body.getGetResource().hasStreetView()));
  }

  /** Pulls the trigger, as the viewer's navigation does, and renders the next stop. */
  private static void next(CardboardExhibitActivity viewer) throws Exception {
    viewer.onCardboardTrigger();
    TestHost.settle(1500);
    CardboardFrames.render(viewer.getCardboardView(), 10);
    TestHost.settle(500);
  }
}
