package com.google.android.apps.cultural.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.service.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ExhibitActivityTest {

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
  public void tourOpensAtItsFirstSectionAndMovesToTheNextColumn() throws Exception {
    ExhibitActivity activity = start();
    assertEquals(0, activity.getCurrentColumnIndex());
    assertTrue(shown(activity).toString(), shown(activity).contains("Flowers"));

    pager(activity).setCurrentItem(1);
    TestHost.settle(1500);
    assertEquals(1, activity.getCurrentColumnIndex());
    assertTrue(shown(activity).toString(), shown(activity).contains("The sunflowers of summer."));
  }

  @Test
  public void audioPlaysPausesAndStopsAtItsEnd() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    BackgroundService service = TestHost.createBackgroundService();
    ActivityController<ExhibitActivity> screen = Robolectric.buildActivity(ExhibitActivity.class,
        ExhibitActivity.createIntent(RuntimeEnvironment.getApplication(), "impressionists", "v7",
            false, null)).setup();
    TestHost.settle(2000);
    ExhibitActivity activity = screen.get();
    pager(activity).setCurrentItem(1);
    TestHost.settle(1500);
    View fragment = activity.getExhibitColumnFragment(1).getView();
    ((ViewGroup) fragment.findViewById(R.id.audio_cell_list)).getChildAt(0).performClick();
    TestHost.settle(1500);
    ShadowMediaPlayer player = players.get(players.size() - 1);
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

    View audioButton =
        activity.findViewById(R.id.audio_player).findViewById(R.id.audio_button_container);
    audioButton.performClick();
    TestHost.settle(500);
    assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

    audioButton.performClick();
    TestHost.settle(500);
    screen.pause().stop();
    TestHost.settle(500);
    assertEquals(4097, shadowOf(service).getLastForegroundNotificationId());
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    TestHost.settle(500);
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void infoScreenSharesTheExhibitsLink() throws Exception {
    BackgroundService service = TestHost.createBackgroundService();
    ExhibitListItemData item =
        TestHost.onProviderThread(() -> service.getExhibitList(null)).getItems().get(0);
    ExhibitInfoActivity activity = Robolectric.buildActivity(ExhibitInfoActivity.class,
        ExhibitInfoActivity.createIntent(RuntimeEnvironment.getApplication(), item, false, true))
        .setup().get();
    MenuBuilder menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);

    ((MenuItemImpl) menu.getItem(0)).invoke();

    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("http://museum.example/exhibit/impressionists",
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void videoCellOpensThePlayerWithItsId() throws Exception {
    ExhibitActivity activity = start();
    pager(activity).setCurrentItem(4);
    TestHost.settle(1500);

    View video = activity.getExhibitColumnFragment(4).getView().findViewById(R.id.video_title);
    while (!video.hasOnClickListeners()) {
      video = (View) video.getParent();
    }
    video.performClick();

    Intent player = shadowOf(activity).getNextStartedActivity();
    assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ", player.getDataString());
  }

  private static ExhibitActivity start() throws Exception {
    Intent intent = ExhibitActivity.createIntent(RuntimeEnvironment.getApplication(),
        "impressionists", "v7", false, null);
    ExhibitActivity activity =
        Robolectric.buildActivity(ExhibitActivity.class, intent).setup().get();
    TestHost.settle(2000);
    return activity;
  }

  private static ViewPager pager(ExhibitActivity activity) {
    return activity.findViewById(R.id.simple_tour_pager);
  }

  private static List<String> shown(ExhibitActivity activity) {
    return TestHost.texts(activity.getWindow().getDecorView());
  }
}
