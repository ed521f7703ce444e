/*
 * Posts and removes one indeterminate-progress notification for content precaching through the
 * support library's notification manager. Both methods use the same tag and id pair, so
 * hideNotification cancels exactly what showNotification posted, and a repeated show replaces the
 * existing notification instead of adding another.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.downloader.PrecachingNotificationManager;

public class AndroidPrecachingNotification
    implements PrecachingNotificationManager.PrecachingNotification {

  private static final String TAG = "ci.PreachingNotif";
  private static final boolean DEBUG = false;
  /**
   * Used together with the tag "FakeTag" in both methods; changing either value in only one place
   * would leave a shown notification that hide cannot cancel.
   */
  private static final int PRECACHE_NOTIFICATION_ID = 4098;
  private final Context context;
  private final NotificationManagerCompat notificationManager;

  public AndroidPrecachingNotification(Context context) {
    this(context, NotificationManagerCompat.from(context));
  }

  private AndroidPrecachingNotification(
      Context context, NotificationManagerCompat notificationManager) {
    this.context = context;
    this.notificationManager = notificationManager;
  }

  @Override
  public void showNotification() {
    Log.i(TAG, "showNotification");
    // The progress bar is indeterminate, so it animates without a fraction and the 100 and 0
    // values have no visible effect; local-only keeps it off bridged devices, and auto-cancel
    // removes it when tapped.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_file_download_white_36dp)
            .setContentText(context.getText(R.string.loading_notification))
            .setContentTitle(context.getText(R.string.app_name))
            .setLocalOnly(true)
            .setProgress(100, 0, true)
            .setAutoCancel(true);
    notificationManager.notify("FakeTag", PRECACHE_NOTIFICATION_ID, builder.build());
  }

  @Override
  public void hideNotification() {
    Log.i(TAG, "hideNotification");
    notificationManager.cancel("FakeTag", PRECACHE_NOTIFICATION_ID);
  }
}
