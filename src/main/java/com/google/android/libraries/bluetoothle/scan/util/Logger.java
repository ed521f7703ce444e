/*
 * Sends every message of the scanning library to the Android log under one fixed tag, at debug,
 * info, warning or error level.
 */
package com.google.android.libraries.bluetoothle.scan.util;

import android.util.Log;

/** The scanning library's log. */
public final class Logger {

  /**
   * Filtering the log on this tag shows only this library's output.
   */
  private static final String TAG = "BleScanCompatLib";

  public static void logDebug(String message) {
    Log.d(TAG, message);
  }

  public static void logInfo(String message) {
    Log.i(TAG, message);
  }

  public static void logWarning(String message) {
    Log.w(TAG, message);
  }

  public static void logError(String message) {
    Log.e(TAG, message);
  }

  public static void logError(String message, Exception exception) {
    Log.e(TAG, message, exception);
  }

  private Logger() {}
}
