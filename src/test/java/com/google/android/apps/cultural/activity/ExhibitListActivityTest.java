/*
 * Tests the exhibit list screen against a stub content server: the public list, switching to the
 * signed-in user's exhibits and back, the offer to fix missing Play services, and the update
 * screen for an obsolete version. Each test starts a server and a BackgroundService and stops the
 * server afterwards. The helper start opens the screen and waits for the list to load. The helper
 * shownExhibits reads the exhibit ids back from the list's adapter, so the checks compare ids in
 * the order shown.
 */
package com.google.android.apps.cultural.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.android.apps.cultural.content.ExhibitListItemData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
    // Ids appear in the order the server lists them.
    assertEquals(List.of("impressionists", "portraits", "gardens"), shownExhibits(activity));
  }

  @Test
  public void spinnerSwitchesToMyExhibitsAndBack() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Account account = new Account("visitor@example.com", "com.google");
    // An account with a token for the app's scope, stored as the chosen account, lets the
    // spinner's second entry load that user's own exhibits.
    shadowOf(AccountManager.get(app)).addAccount(account);
    AccountManager.get(app).setAuthToken(
        account, "oauth2:https://www.googleapis.com/auth/cultural", "token-1");
    AndroidPreferences.get(app).setAccountName(account.name);
    ExhibitListActivity activity = start();
    Spinner spinner = activity.findViewById(R.id.my_exhibit_spinner);

    // Entry 1 is the user's exhibits, which the server answers with the single exhibit "modern".
    spinner.setSelection(1);
    TestHost.settle(1500);
    assertEquals(List.of("modern"), shownExhibits(activity));

    spinner.setSelection(0);
    TestHost.settle(1500);
    assertEquals(List.of("impressionists", "portraits", "gardens"), shownExhibits(activity));

    // Back again before the list has come: its load is cancelled for the new one.
    spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
    spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
    TestHost.settle(1500);
    assertEquals(List.of("impressionists", "portraits", "gardens"), shownExhibits(activity));
  }

  @Test
  public void withoutPlayServicesTheirPageIsOfferedAndTheListClosesWhenTheyStayMissing()
      throws Exception {
    // The flag is set before the application's onCreate, which the test calls again so that
    // startup sees the flag; finally clears it again so later tests don't inherit it.
    CulturalFunctionality.setOfflineStreetViewEnabledForTesting(true);
    try {
      RuntimeEnvironment.getApplication().onCreate();
      ExhibitListActivity activity = start();

      ((AlertDialog) ShadowDialog.getLatestDialog())
          .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(1004, page.requestCode);
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.intent.getAction());

      // Returning cancelled leaves the services still missing, so the list screen must close.
      shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
      assertTrue(activity.isFinishing());
    } finally {
      CulturalFunctionality.setOfflineStreetViewEnabledForTesting(false);
    }
  }

  @Test
  public void obsoleteVersionOpensTheUpdateScreen() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    android.content.pm.PackageInfo info =
        app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    // Installing the package again with version code 2 makes the app report that version; the
    // service is made again after the change.
    info.versionCode = 2;
    shadowOf(app.getPackageManager()).installPackage(info);
    TestHost.createBackgroundService();

    ExhibitListActivity activity = start();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(ForceUpdateActivity.class.getName(), next.getComponent().getClassName());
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
      // The adapter can hold rows other than exhibits; those are skipped so only exhibit ids are
      // compared.
      if (adapter.getItem(i) instanceof ExhibitListItemData) {
        ids.add(((ExhibitListItemData) adapter.getItem(i)).getExhibitId());
      }
    }
    return ids;
  }
}
