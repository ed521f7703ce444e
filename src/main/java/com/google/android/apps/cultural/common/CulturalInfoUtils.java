/*
 * Static helpers that read device and package state through Android system services and the
 * package manager. The device and version lookups return a neutral value instead of throwing when
 * a service or package record is missing: 0 for the MCC and version code, an empty string for the
 * version name, and false for connectivity and roaming. The remaining helpers check the package
 * name, trim a preference screen and test whether an intent can be resolved.
 */
package com.google.android.apps.cultural.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.common.collect.Lists;

import java.util.List;

public class CulturalInfoUtils {
  private static final String TAG = "ci.DeviceInfoUtils";
  private static final String DESTINATION_APP_PACKAGE_NAME = "com.google.android.apps.cultural";
  private static final String DESTINATION_WEEKLY_APP_PACKAGE_NAME =
      "com.googleplex.android.apps.cultural.weekly";
  private static final String DEBUG_PREFERENCE_PREFIX = "DEBUG";

  public static int getMccCode(Context context) {
    int mcc = 0;
    // The MCC is the first three digits of the network operator code.
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      String networkOperator = telephonyManager.getNetworkOperator();
      if (networkOperator != null) {
        try {
          // For an operator code "310260" this parses "310" into 310. A string shorter than three
          // characters, including an empty one, throws IndexOutOfBoundsException, and non-digits
          // throw NumberFormatException; both leave 0.
          mcc = Integer.parseInt(networkOperator.substring(0, 3));
        } catch (IndexOutOfBoundsException e) {
          // Malformed operator code; keep 0.
        } catch (NumberFormatException e) {
          // Malformed operator code; keep 0.
        }
      }
    }
    return mcc;
  }

  public static boolean isDataConnectionAvailable(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return false;
    }
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A network that exists but is not connected counts as unavailable, the same as having no
    // active network.
    if (netInfo != null && netInfo.isConnected()) {
      return true;
    }
    return false;
  }

  public static boolean isRoaming(Context context) {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a telephony service is reported as not roaming.
    return telephonyManager != null ? telephonyManager.isNetworkRoaming() : false;
  }

  public static int getVersionCode(Context context) {
    int version = 0;
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Unable to get the version code", e);
    }
    return version;
  }

  public static String getVersionName(Context context) {
    String version = "";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // If the lookup fails, the result is the empty string, not null.
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Unable to get the version code", e);
    }
    return version;
  }

  /**
   * Returns true if the app matches the target destination app.
   */
  public static boolean isDestinationApp(Context context) {
    // Compares the exact package name against the two known names; any other package returns
    // false.
    return DESTINATION_APP_PACKAGE_NAME.equals(context.getPackageName()) ||
        DESTINATION_WEEKLY_APP_PACKAGE_NAME.equals(context.getPackageName());
  }

  /**
   * Hides preferences prefixed with 'DEBUG'.
   */
  public static void hideDebugPreferences(PreferenceScreen settingsScreen) {
    // Matches are collected first and removed in a second pass, because removing inside the
    // indexed loop would shift later preferences down and skip the one after each removal.
    List<Preference> removed = Lists.newArrayList();
    for (int i = 0; i < settingsScreen.getPreferenceCount(); i++) {
      Preference pref = settingsScreen.getPreference(i);
      // Only the screen's direct children are checked, and the prefix match is case-sensitive.
      if (pref.getKey().startsWith(DEBUG_PREFERENCE_PREFIX)) {
        removed.add(pref);
      }
    }
    for (Preference pref : removed) {
      settingsScreen.removePreference(pref);
    }
  }

  public static boolean canDialPhoneCalls(Context context, Intent intent) {
    // Returns true when at least one activity accepts the intent with the default category. The
    // check works on whatever intent is passed, not only dial intents.
    return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        != null;
  }
}
