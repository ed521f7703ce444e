// Stand-in for Google Analytics' EasyTracker (com.google.analytics.tracking.android), an outside
// service that can't be had here: it sends a screen view for each activity start, kept in memory
// by the tracker, with the called members only.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** The app-wide tracker, which follows activity starts. */
public class EasyTracker {

  private static final EasyTracker INSTANCE = new EasyTracker();
  private static final Tracker TRACKER = new Tracker();

  public static EasyTracker getInstance() {
    return INSTANCE;
  }

  public static Tracker getTracker() {
    return TRACKER;
  }

  public void setContext(Context context) {}

  public void activityStart(Activity activity) {
    TRACKER.sendView(activity.getClass().getName());
  }

  public void activityStop(Activity activity) {}
}
