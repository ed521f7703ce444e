// Stand-in for Google Analytics' EasyTracker (com.google.analytics.tracking.android), an outside
// service that can't be had here: it keeps the activity starts and stops and the tracker's events
// in memory, with the called members only.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** The app-wide tracker, which follows activity starts and stops. */
public class EasyTracker {

  private static final EasyTracker INSTANCE = new EasyTracker();
  private static final Tracker TRACKER = new Tracker();

  private Context context;
  private int activeActivities;

  public static EasyTracker getInstance() {
    return INSTANCE;
  }

  public static Tracker getTracker() {
    return TRACKER;
  }

  public void setContext(Context context) {
    this.context = context.getApplicationContext();
  }

  public synchronized void activityStart(Activity activity) {
    activeActivities++;
    TRACKER.sendView(activity.getClass().getName());
  }

  public synchronized void activityStop(Activity activity) {
    activeActivities = Math.max(0, activeActivities - 1);
  }
}
