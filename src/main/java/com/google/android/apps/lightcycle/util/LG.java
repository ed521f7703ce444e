package com.google.android.apps.lightcycle.util;

import android.util.Log;

/** The panorama code's log, under one tag. */
public final class LG {

  private static final String TAG = "LightCycle";

  public static void d(String message) {
    Log.d(TAG, message);
  }

  private LG() {}
}
