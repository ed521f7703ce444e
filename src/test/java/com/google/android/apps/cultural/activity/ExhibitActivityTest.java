/*
 * Tests the exhibit tour, the exhibit info screen and their share links against a stub content
 * server, covering the tutorial overlay, column paging, audio guides with their background
 * notification, immersive paintings, the credits page and video cells. Each test starts a server
 * and a BackgroundService and stops the server afterwards. The helper start opens an exhibit by id
 * and hash and waits for it to load. The helpers pager and shown reach the column pager and every
 * visible text. The helper share runs the action bar's first item and returns the text that is
 * sent. The helper pressPlayPause sends a headset media key to the app.
 */
package com.google.android.apps.cultural.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.AndroidPreferences;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
  public void tourOpensAtItsFirstSectionUnderTheTutorialAndMovesToTheNextColumn()
      throws Exception {
    ExhibitActivity activity = start();
    assertEquals(0, activity.getCurrentColumnIndex());
    // The message is the full list of shown texts, so a failure prints what was actually on
    // screen.
    assertTrue(shown(activity).toString(), shown(activity).contains("Flowers"));
    View tutorial = activity.findViewById(R.id.overlay_tutorial);
    assertEquals(View.VISIBLE, tutorial.getVisibility());

    // One swipe on the overlay is enough to dismiss it.
    TestHost.swipe(tutorial);
    assertEquals(View.GONE, tutorial.getVisibility());

    // Paging starts loading the new column; the settle lets its content arrive before the column
    // index and texts are checked.
    pager(activity).setCurrentItem(1);
    TestHost.settle(1500);
    assertEquals(1, activity.getCurrentColumnIndex());
    assertTrue(shown(activity).toString(), shown(activity).contains("The sunflowers of summer."));
  }

  @Test
  public void audioGuidesPlayInTurnPauseFromTheButtonAndMediaKeysAndStopAtTheEnd()
      throws Exception {
    List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    // Each guide lasts 2000 ms, so the three-second idle further down is long enough for the last
    // one to end.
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
    ViewGroup guides = fragment.findViewById(R.id.audio_cell_list);
    guides.getChildAt(0).performClick();
    ShadowMediaPlayer first = TestHost.startedPlayer(players, 1);
    assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
    // Starting the third guide ends the first: only one guide plays at a time.
    guides.getChildAt(2).performClick();
    ShadowMediaPlayer player = TestHost.startedPlayer(players, 2);
    assertEquals(ShadowMediaPlayer.State.END, first.getState());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

    View audioButton =
        activity.findViewById(R.id.audio_player).findViewById(R.id.audio_button_container);
    // The player's button toggles: this click pauses, and the next one resumes, so the media key
    // below starts from a playing state.
    audioButton.performClick();
    TestHost.settle(500);
    assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

    audioButton.performClick();
    TestHost.settle(500);
    // The media key toggles in the same way: one press pauses and a second press resumes.
    pressPlayPause();
    assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    pressPlayPause();
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    // With the screen paused and stopped, playback moves to the service, which runs in the
    // foreground under notification 4097 and names the guide that is playing.
    screen.pause().stop();
    TestHost.settle(500);
    assertEquals(4097, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).getLastForegroundNotification().extras
        .getCharSequence(Notification.EXTRA_TEXT).toString().contains("About the sunflowers"));
    // Advancing three seconds passes the 2000 ms length, so the guide ends and the service leaves
    // the foreground.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    TestHost.settle(500);
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void infoScreenSharesTheExhibitsLinkAndOffersCardboardOnlyForCardboardExhibits()
      throws Exception {
    BackgroundService service = TestHost.createBackgroundService();
    List<ExhibitListItemData> items =
        TestHost.onProviderThread(() -> service.getExhibitList(null)).getItems();
    ExhibitInfoActivity activity = info(items.get(0));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cardboard_layout).getVisibility());
    assertEquals(View.GONE, info(items.get(1)).findViewById(R.id.cardboard_layout).getVisibility());

    assertEquals("http://museum.example/exhibit/impressionists", share(activity));
  }

  @Test
  public void assetColumnSharesTheAssetsLink() throws Exception {
    // With the tutorial turned off, the column opens without its overlay.
    AndroidPreferences.get(RuntimeEnvironment.getApplication()).setTutorialEnabled(false);
    ExhibitActivity activity = start();
    pager(activity).setCurrentItem(1);
    TestHost.settle(1500);

    assertEquals("http://museum.example/asset-viewer/sunflowers", share(activity));
  }

  @Test
  public void immersivePaintingStepsThroughItsRegionsWithTheirCaptions() throws Exception {
    ExhibitActivity activity = start("portraits", "v2");
    pager(activity).setCurrentItem(1);
    TestHost.settle(1500);
    View painting = activity.getExhibitColumnFragment(1).getView();
    assertEquals(View.VISIBLE, painting.findViewById(R.id.microscope).getVisibility());
    assertTrue(shown(activity).toString(), shown(activity).contains("A portrait in oil."));

    // A swipe on an immersive painting moves to its next region, which is the next column, here
    // column 2.
    TestHost.swipe(painting);
    TestHost.settle(1500);

    assertEquals(2, activity.getCurrentColumnIndex());
    assertTrue(shown(activity).toString(),
        shown(activity).contains("Her face, lit from the left."));
  }

  @Test
  public void creditsPageWithoutCreditsKeepsTheTitleAndShare() throws Exception {
    server.stop();
    // Empties the credits text in the served content; the page must still show the exhibit's title
    // and the Share action, and nothing else.
    server = TestHost.startContentServer(json -> json.replace(
        "\"credits\": \"Curated by the Museum team.\"", "\"credits\": \"\""));
    TestHost.createBackgroundService();
    ExhibitActivity activity = start("gardens", "v1");
    pager(activity).setCurrentItem(2);
    TestHost.settle(1500);

    View credits = activity.getExhibitColumnFragment(2).getView();
    assertEquals(List.of("Gardens", "Share"), TestHost.texts(credits));
  }

  @Test
  public void linkToTheCreditsPageOpensIt() throws Exception {
    ExhibitActivity activity = Robolectric.buildActivity(ExhibitActivity.class,
        ExhibitActivity.createIntent(RuntimeEnvironment.getApplication(), "gardens", "v1", false, 2))
        .setup().get();
    TestHost.settle(2000);

    assertEquals(2, activity.getCurrentColumnIndex());
    assertTrue(shown(activity).toString(), shown(activity).contains("Curated by the Museum team."));
  }

  @Test
  public void videoCellOpensThePlayerWithItsId() throws Exception {
    ExhibitActivity activity = start();
    pager(activity).setCurrentItem(4);
    TestHost.settle(1500);

    View video = activity.getExhibitColumnFragment(4).getView().findViewById(R.id.video_title);
    // The click handler sits on an ancestor of the title, so this walks up to the first view that
    // has one.
    while (!video.hasOnClickListeners()) {
      video = (View) video.getParent();
    }
    video.performClick();

    Intent player = shadowOf(activity).getNextStartedActivity();
    // The player is opened with a watch link built from the cell's video id.
    assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ", player.getDataString());
  }

  private static ExhibitActivity start() throws Exception {
    return start("impressionists", "v7");
  }

  private static ExhibitActivity start(String exhibitId, String hash) throws Exception {
    Intent intent = ExhibitActivity.createIntent(RuntimeEnvironment.getApplication(),
        exhibitId, hash, false, null);
    ExhibitActivity activity =
        Robolectric.buildActivity(ExhibitActivity.class, intent).setup().get();
    TestHost.settle(2000);
    return activity;
  }

  private static ExhibitInfoActivity info(ExhibitListItemData item) {
    return Robolectric.buildActivity(ExhibitInfoActivity.class,
        ExhibitInfoActivity.createIntent(RuntimeEnvironment.getApplication(), item, false, true))
        .setup().get();
  }

  /** Shares from the screen's action bar, and returns the link that the share sends. */
  private static String share(Activity activity) {
    // The screen fills a bare menu as the action bar would; its first item is the share action,
    // and invoking it starts the send intent.
    MenuBuilder menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    ((MenuItemImpl) menu.getItem(0)).invoke();
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  /** A headset's play/pause key, as the system broadcasts it. */
  private static void pressPlayPause() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The package limits the broadcast to this app's receivers; the settle lets the player react
    // before its state is read.
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
        .putExtra(Intent.EXTRA_KEY_EVENT,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    TestHost.settle(500);
  }

  private static ViewPager pager(ExhibitActivity activity) {
    return activity.findViewById(R.id.simple_tour_pager);
  }

  private static List<String> shown(ExhibitActivity activity) {
    // Every visible text in the window, from the decor view down, so a text is found wherever it
    // is shown.
    return TestHost.texts(activity.getWindow().getDecorView());
  }
}
