/*
 * Hosts the app's preference screen, plus a static helper that starts the user feedback flow.
 * onCreate binds a BackgroundServiceProxy, which onDestroy unbinds, and loads preferences from the
 * "cultural" shared preferences file. It then either wires or removes the send-feedback entry.
 * Users with a Google registered account get debug entries for choosing a server URL and clearing
 * cached exhibit data, while for others those entries are hidden. Analytics tracking follows
 * onStart and onStop.
 */
package com.google.android.apps.cultural.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.apps.cultural.common.GServiceUtils;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.userfeedback.android.api.UiConfigurationOptions;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackSpec;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Activity to set preferences
 */
public class SettingsActivity extends PreferenceActivity {

  protected static final String TAG = "ci.SettingsActivity";
  protected static final boolean DEBUG = false;

  public static final int SHOW_FEEDBACK_RESULT = 1;
  /**
   * Result code set when the send-feedback entry is clicked; what follows is up to the activity
   * that started this one.
   */
  public static final int RESULT_KILL_THE_APP = 1;
  private static final String FEEDBACK_ACTIVITY_TAG = "com.google.android.apps.cultural.ACTIVITY";
  private static final String FEEDBACK_LOG_TAG = "tag:ci.*";
  private static final String FEEDBACK_ADDITIONAL_TEXT_DATA_FIELD = "additional_text_data";
  private static final String FEEDBACK_ADDITIONAL_TEXT_DATA_TYPE = "text/plain";

  private Executor mainExecutor;
  private BackgroundServiceProxy backgroundServiceProxy;

  @SuppressLint("ResourceAsColor")
  public static void sendFeedback(Activity activity, String additionalTextData) {
    UserFeedbackSpec spec = new UserFeedbackSpec(activity, activity.getWindow().getDecorView(),
                                                 FEEDBACK_LOG_TAG, FEEDBACK_ACTIVITY_TAG);
    // Extra text is attached only when non-null, as bytes in the platform default charset.
    if (additionalTextData != null) {
      spec.addProductSpecificBinaryData(FEEDBACK_ADDITIONAL_TEXT_DATA_FIELD,
                                        FEEDBACK_ADDITIONAL_TEXT_DATA_TYPE,
                                        additionalTextData.getBytes());
    }
    spec.setUiConfigurationOptions(new UiConfigurationOptions.Builder()
        .setHeaderBackground(R.color.quantum_grey_100)
        .setBackgroundColor(R.color.quantum_grey_100)
        .setSectionHeaderBackground(R.color.quantum_grey_100)
        .hideTitleBar(true)
        .build());
    new UserFeedback().startFeedback(spec, Activity.RESULT_OK);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // finish only schedules the close, so setup below still runs during monkey test runs.
    if (ActivityManager.isUserAMonkey()) {
      finish();
    }

    DisplayUtil.setOrientationFromResources(this);

    CulturalApplication app = CulturalApplication.get(this);
    mainExecutor = app.getMainExecutor_2();
    backgroundServiceProxy = new BackgroundServiceProxy(app);
    backgroundServiceProxy.bind(this);
    boolean isUserSignedIn = app.getAccount().hasGoogleRegisteredAccount();
    // This must come before addPreferencesFromResource so the loaded entries read and write the
    // "cultural" file rather than the default one.
    getPreferenceManager().setSharedPreferencesName("cultural");
    addPreferencesFromResource(R.xml.preferences);

    Preference p = findPreference("send-feedback");
    // The click does not send feedback here; it only sets the result and finishes, leaving the
    // caller to act on it.
    if (CulturalInfoUtils.isDestinationApp(this) || isUserSignedIn) {
      p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          setResult(RESULT_KILL_THE_APP);
          finish();
          return true;
        }
      });
    } else {
      getPreferenceScreen().removePreference(p);
    }

    if (isUserSignedIn) {
      initDebugPreferences(app.getAndroidPreferences());
    } else {
      hideDebugPreferences();
    }

  }

  private void hideDebugPreferences() {
    CulturalInfoUtils.hideDebugPreferences(getPreferenceScreen());
  }

  private void initDebugPreferences(final CorePreferences androidPreferences) {
    // A null map leaves the server list disabled with no entries.
    Map<String, String> urlMap = GServiceUtils.getMap(androidPreferences.getNetworkBaseUrls());
    ListPreference lp = (ListPreference) findPreference("DEBUG-server-url");
    if (urlMap != null) {
      // Labels are the map keys and stored values are the URLs; both arrays come from iterating
      // the same entrySet, so their positions line up. For example, a key "staging" shows
      // "staging" and stores its URL.
      lp.setEntries(Iterables.toArray(Iterables.transform(urlMap.entrySet(), FUNCTION_GET_KEY),
                                      String.class));
      lp.setEntryValues(Iterables.toArray(Iterables.transform(urlMap.entrySet(), FUNCTION_GET_VALUE),
                                          String.class));
    } else {
      lp.setEnabled(false);
    }
    // If the saved URL is not among the entry values, getEntry returns null, which the null check
    // turns into an empty summary.
    lp.setValue(androidPreferences.getNetworkBaseUrl());
    lp.setSummary(Strings.nullToEmpty(lp.getEntry() == null ? null : lp.getEntry().toString()));
    lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference lp = (ListPreference) preference;
        String url = (String) newValue;
        androidPreferences.setNetworkBaseUrl(url);
        lp.setValue(url);
        // getEntry is not null-checked here because the new value was picked from the list
        // entries.
        preference.setSummary(Strings.nullToEmpty(lp.getEntry().toString()));
        Toast.makeText(SettingsActivity.this, R.string.debug_server_url_confirm_message, Toast.LENGTH_SHORT)
             .show();
        // Returning false stops the ListPreference from persisting the value itself; the URL is
        // stored through androidPreferences and mirrored with setValue instead.
        return false;
      }
    });

    Preference clearCache = findPreference("DEBUG-clear-cache");
    clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Toast.makeText(SettingsActivity.this, R.string.debug_clear_cache_in_progress, Toast.LENGTH_LONG)
             .show();
        // Clearing runs asynchronously; callbacks run on mainExecutor so the toasts are shown from
        // the main thread.
        ListenableFuture<Void> clearCacheFuture = backgroundServiceProxy.clearCachedExhibitData();
        Futures.addCallback(clearCacheFuture, new FutureCallback<Void>() {
          @Override
          public void onFailure(Throwable t) {
            // A failure shows the same confirmation toast as success, and the error is only
            // logged.
            Log.e(TAG, "Error while clearing cache: ", t);
            Toast.makeText(SettingsActivity.this, R.string.debug_clear_cache_confirm_message, Toast.LENGTH_SHORT)
                 .show();
          }

          @Override
          public void onSuccess(Void result) {
            Toast.makeText(SettingsActivity.this, R.string.debug_clear_cache_confirm_message, Toast.LENGTH_SHORT)
                 .show();
          }
        }, mainExecutor);
        return true;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    CulturalEasyTracker.getInstance().activityStart(this, null);
  }


  @Override
  public void onStop() {
    CulturalEasyTracker.getInstance().activityStop(this, null);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Pairs with the bind in onCreate.
    backgroundServiceProxy.unbind(this);
    super.onDestroy();
  }

  /**
   * Turns URL map entries into list labels for the server preference.
   */
  private static final Function<Map.Entry<String, String>, String> FUNCTION_GET_KEY
      = new Function<Map.Entry<String, String>, String>() {
    @Override
    public String apply(Map.Entry<String, String> input) {
      return input.getKey();
    }
  };

  /**
   * Turns URL map entries into the stored values for the server preference.
   */
  private static final Function<Map.Entry<String, String>, String> FUNCTION_GET_VALUE
      = new Function<Map.Entry<String, String>, String>() {
    @Override
    public String apply(Map.Entry<String, String> input) {
      return input.getValue();
    }
  };
}
