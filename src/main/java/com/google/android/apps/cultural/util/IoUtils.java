package com.google.android.apps.cultural.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/** Stream helpers. */
public final class IoUtils {

  private static final String TAG = "ci.IoUtils";

  /** Closes the stream, if any, logging instead of throwing a failure to close it. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      Log.w(TAG, "Error closing stream", e);
    }
  }

  private IoUtils() {}
}
