package com.google.android.apps.cultural.util;

/** Central store for static notification IDs for use with NotificationManager. */
public class NotificationIds {
  /**
   * IDs must differ, since posting with an ID already shown replaces that notification.
   */
  public static final int AUDIO_PLAYING_NOTIFICATION = 4097;
  public static final int PRECACHING_NOTIFICATION = 4098;

  public static final String FAKE_NOTIFICATION_TAG = "FakeTag";
}
