/*
 * Checks the settings and about screens and the feedback hook. Picking a debug server in
 * SettingsActivity redirects later requests, the about screen's policy link carries the language,
 * and a failed call through BackgroundServiceProxy sends one feedback report. Each test runs
 * against a stub content server started in setUp and stopped in tearDown.
 */
package com.google.android.apps.cultural.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private CulturalApplication app;
  private ContentServer server;

  @Before
  public void setUp() throws Exception {
    app = CulturalApplication.get(RuntimeEnvironment.getApplication());
    server = TestHost.startContentServer();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void pickingAnotherServerSendsTheNextRequestThere() throws Exception {
    // A second server over the same stub data, stopped in finally so that a failed assertion does
    // not leave it running.
    ContentServer other = ContentServer.start(new File("stubs/data"));
    try {
      shadowOf(AccountManager.get(app)).addAccount(new Account("curator@google.com", "com.google"));
      // The value lists servers as label|url pairs separated by commas; the preference summary
      // shows the label of the selected URL, "first" until another is picked.
      AndroidPreferences.get(app).setGserviceValue("net-base-urls",
          "first|" + server.getBaseUrl() + ",second|" + other.getBaseUrl());
      TestHost.createBackgroundService();
      SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
      ListPreference servers = (ListPreference) settings.findPreference("DEBUG-server-url");
      assertEquals("first", servers.getSummary());

      // Calling the change listener directly acts as a user pick: the new value is a URL, and the
      // summary switches to its label.
      servers.getOnPreferenceChangeListener().onPreferenceChange(servers, other.getBaseUrl());
      assertEquals("second", servers.getSummary());

      // A new service is built after the change so that it reads the chosen URL.
      BackgroundService service = TestHost.createBackgroundService();
      TestHost.onProviderThread(() -> service.getExhibitList(null));
      // The list request must reach the other server and must not reach the first.
      assertTrue(other.getReceivedRequests().stream().anyMatch(body -> body.hasGetExhibitList()));
      assertTrue(server.getReceivedRequests().stream().noneMatch(body -> body.hasGetExhibitList()));
    } finally {
      other.stop();
    }
  }

  @Test
  public void aboutsPolicyLinkCarriesTheLanguage() {
    // French is the default only while the activity is built and is restored in finally; since the
    // click happens after that, "hl=fr" in the link shows the language was captured during setup.
    Locale previous = Locale.getDefault();
    Locale.setDefault(Locale.FRENCH);
    AboutActivity about;
    try {
      about = Robolectric.setupActivity(AboutActivity.class);
    } finally {
      Locale.setDefault(previous);
    }
    Preference policy = about.findPreference("term-and-cond");

    policy.getOnPreferenceClickListener().onPreferenceClick(policy);

    Intent link = shadowOf(about).getNextStartedActivity();
    assertTrue(link.getDataString(), link.getDataString().contains("hl=fr"));
  }

  @Test
  public void failedCallIsReportedToFeedback() throws Exception {
    TestHost.createBackgroundService();
    BackgroundServiceProxy proxy = new BackgroundServiceProxy(app);
    proxy.bind(app);
    TestHost.settle(200);
    // The report count so far is recorded so that only the report caused below is counted.
    int sent = UserFeedback.getSentReports().size();

    // The stub server has no exhibit with this id, so the call fails.
    ListenableFuture<?> missing = proxy.getExhibit("no-such-exhibit", "v1", false);
    TestHost.settle(1500);

    assertTrue(missing.isDone());
    List<UserFeedbackSpec> reports = UserFeedback.getSentReports();
    assertEquals(sent + 1, reports.size());
    // The new report sits at index sent and must carry crash data.
    assertNotNull(reports.get(sent).crashData);
  }
}
