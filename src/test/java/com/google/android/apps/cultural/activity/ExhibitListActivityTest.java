package com.google.android.apps.cultural.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.content.ExhibitListItemData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ExhibitListActivityTest {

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
  public void listShowsTheServersExhibits() throws Exception {
    ExhibitListActivity activity = start();
    assertEquals(List.of("impressionists", "portraits", "gardens"), shownExhibits(activity));
  }

  @Test
  public void spinnerSwitchesToMyExhibitsAndBack() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Account account = new Account("visitor@example.com", "com.google");
    shadowOf(AccountManager.get(app)).addAccount(account);
    AccountManager.get(app).setAuthToken(
        account, "oauth2:https://www.googleapis.com/auth/cultural", "token-1");
    AndroidPreferences.get(app).setAccountName(account.name);
    ExhibitListActivity activity = start();
    Spinner spinner = activity.findViewById(R.id.my_exhibit_spinner);

    spinner.setSelection(1);
    TestHost.settle(1500);
    assertEquals(List.of("modern"), shownExhibits(activity));

    spinner.setSelection(0);
    TestHost.settle(1500);
    assertEquals(List.of("impressionists", "portraits", "gardens"), shownExhibits(activity));
  }

  @Test
  public void obsoleteVersionOpensTheUpdateScreen() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    android.content.pm.PackageInfo info =
        app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    info.versionCode = 2;
    shadowOf(app.getPackageManager()).installPackage(info);
    TestHost.createBackgroundService();

    ExhibitListActivity activity = start();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(ForceUpdateActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void offlineDownloadShowsItsNotificationUntilDone() throws Exception {
    java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
    ShadowLog.stream = new java.io.PrintStream(log, true);
    start();
    TestHost.settle(2000);
    String notices = log.toString().replaceAll("(?m)^(?!I/ci.PreachingNotif).*\\n?", "");
    assertTrue(notices, notices.startsWith("I/ci.PreachingNotif: showNotification"));
    assertTrue(notices, notices.trim().endsWith("hideNotification"));
    NotificationManager manager =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    assertTrue(server.getReceivedRequests().stream().anyMatch(body -> body.hasGetResource()
        && body.getGetResource().hasAudio()));
  }

  private static ExhibitListActivity start() throws Exception {
    ExhibitListActivity activity =
        Robolectric.buildActivity(ExhibitListActivity.class).setup().get();
    TestHost.settle(1500);
    return activity;
  }

  private static List<String> shownExhibits(ExhibitListActivity activity) {
    ListAdapter adapter = ((ListView) activity.findViewById(R.id.tours)).getAdapter();
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof ExhibitListItemData) {
        ids.add(((ExhibitListItemData) adapter.getItem(i)).getExhibitId());
      }
    }
    return ids;
  }
}
