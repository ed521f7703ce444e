/*
 * Builds the About preference screen. It links to a language-specific policy page and the licenses
 * screen, and shows the version name. Debug entries are hidden unless the account has a Google
 * registered account. Repeated taps on the version entry enable sign-in through DrawerTapCounter.
 */
package com.google.android.apps.cultural.settings;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.apps.cultural.util.DisplayUtil;

import java.util.Locale;

public class AboutActivity extends PreferenceActivity {
  protected static final String TAG = "ci.AboutActivity";
  private static final boolean DEBUG = false;
  private static final int NUMBER_OF_TAPS_TO_SHOW_SIGN_IN = 5;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // finish only schedules the close, so the rest of onCreate still runs during monkey test runs.
    if (ActivityManager.isUserAMonkey()) {
      finish();
    }
    addPreferencesFromResource(R.xml.about);
    DisplayUtil.setOrientationFromResources(this);

    Preference p = findPreference("term-and-cond");
    final String lang = Locale.getDefault().getLanguage();
    // The policy URL is resolved once, from the device language at creation time.
    final String policyUrl = AndroidPreferences.get(this).getPolicyUrl(lang);
    p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        CulturalEasyTracker.getInstance().logEvent(55);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl));
        startActivity(intent);
        // Returning false lets the preference's default click handling run as well.
        return false;
      }
    });

    p = findPreference("open-source-licenses");
    p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        CulturalEasyTracker.getInstance().logEvent(56);
        Intent intent1 = new Intent(AboutActivity.this, OpenSourceActivity.class);
        startActivity(intent1);
        return false;
      }
    });

    p = findPreference("version-name");
    p.setSummary(String.format(getResources().getString(R.string.version_name),
                               CulturalInfoUtils.getVersionName(this)));
    p.setOnPreferenceClickListener(new DrawerTapCounter());

    p = findPreference("DEBUG-channel-name");
    p.setSummary(R.string.application_channel);
    // Debug entries stay visible only for accounts with a Google registered account.
    if (!CulturalApplication.get(this).getAccount().hasGoogleRegisteredAccount()) {
      hideDebugPreferences();
    }
  }

  private void hideDebugPreferences() {
    CulturalInfoUtils.hideDebugPreferences(getPreferenceScreen());
  }

  /**
   * The count lives in this listener instance, so it restarts at zero whenever the activity is
   * recreated.
   */
  private class DrawerTapCounter implements Preference.OnPreferenceClickListener {
    int tapCount = 0;

    @Override
    public boolean onPreferenceClick(Preference preference) {
      tapCount++;
      CorePreferences prefs = CulturalApplication.get(AboutActivity.this).getAndroidPreferences();
      // Taps one to four do nothing; the fifth enables sign-in and shows the toast; later taps
      // find it already enabled and show nothing.
      if (tapCount >= NUMBER_OF_TAPS_TO_SHOW_SIGN_IN) {
        if (!prefs.isSignInEnabled()) {
          prefs.enableSignIn();
          Toast.makeText(AboutActivity.this, R.string.drawer_signin_enabled, Toast.LENGTH_LONG).show();
        }
      }
      return true;
    }
  }
}
