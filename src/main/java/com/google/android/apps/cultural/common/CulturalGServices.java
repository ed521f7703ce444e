/*
 * Copies server-side configuration values from Gservices into AndroidPreferences. refresh must be
 * called on the main thread and only queues the work on the executor. internalRefresh then runs on
 * a background thread, reads each string, int, long and boolean key that AndroidPreferences
 * declares under the "cultural:" prefix, converts the value to its type and stores it.
 */
package com.google.android.apps.cultural.common;

import android.content.ContentResolver;
import android.util.Log;

import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.gsf.Gservices;

import java.util.concurrent.Executor;

public class CulturalGServices {
  private static final String KEY_PREFIX = "cultural:";
  private static final String TAG = "ci.CulturalGServices";
  private final ContentResolver contentResolver;
  private final AndroidPreferences androidPreferences;
  private final Executor executor;

  public CulturalGServices(ContentResolver contentResolver, AndroidPreferences androidPreferences,
      Executor executor) {
    this.contentResolver = contentResolver;
    this.androidPreferences = androidPreferences;
    this.executor = executor;
  }

  public void refresh() {
    ExtraPreconditions.checkMainThread();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        internalRefresh();
      }
    });
  }

  /**
   * Synchronized so that two queued refreshes run one after the other instead of interleaving
   * their writes.
   */
  private synchronized void internalRefresh() {
    SharedExtraPreconditions.checkBackgroundThread();
    Log.i(TAG, "#internalRefresh");
    for (String key : AndroidPreferences.getStringKeys()) {
      String value = Gservices.getString(contentResolver, KEY_PREFIX + key);
      // A key missing from Gservices comes back null and is skipped, so that preference keeps its
      // current value.
      if (value == null) {
        continue;
      }
      androidPreferences.setGserviceValue(key, value);
    }
    for (String key : AndroidPreferences.getIntKeys()) {
      String value = Gservices.getString(contentResolver, KEY_PREFIX + key);
      if (value == null) {
        continue;
      }
      try {
        int intValue = Integer.parseInt(value);
        androidPreferences.setGserviceValue(key, intValue);
      } catch (NumberFormatException ex) {
        Log.w(TAG, "Unable to update " + key + ":" + value);
      }
    }
    for (String key : AndroidPreferences.getLongKeys()) {
      String value = Gservices.getString(contentResolver, KEY_PREFIX + key);
      if (value == null) {
        continue;
      }
      try {
        long longValue = Long.parseLong(value);
        androidPreferences.setGserviceValue(key, longValue);
      } catch (NumberFormatException ex) {
        Log.w(TAG, "Unable to update " + key + ":" + value);
      }
    }
    for (String key : AndroidPreferences.getBooleanKeys()) {
      String value = Gservices.getString(contentResolver, KEY_PREFIX + key);
      if (value == null) {
        continue;
      }
      // Unlike numbers, a boolean value that is present is never skipped: parseBoolean gives true
      // only for "true" in any letter case, so "yes" or "1" stores false.
      boolean booleanValue = Boolean.parseBoolean(value);
      androidPreferences.setGserviceValue(key, booleanValue);
    }
  }
}
