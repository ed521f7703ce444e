/*
 * Puts the background service into the foreground with a notification that names the audio being
 * played. Tapping the notification opens ExhibitActivity for that exhibit and position, above the
 * activity's parent back stack. startServiceForeground builds the activity intent, then the
 * pending intent, then the notification, and hands it to the service. stopServiceForeground leaves
 * the foreground and removes the notification.
 */
package com.google.android.apps.cultural.ui.audio;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.ExhibitActivity;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.service.BackgroundService;

/** Manages Android foreground notifications for the {@link BackgroundService}. */
public class MediaPlayerNotificationManager {
  private static final int OPEN_AUDIO_PLAYING_ACTIVITY_REQUEST_CODE = 1;
  
  private final BackgroundService backgroundService;

  public MediaPlayerNotificationManager(BackgroundService backgroundService) {
    this.backgroundService = backgroundService;
  }

  public void startServiceForeground(
      CellAudioData currentAudioId, Integer pos, boolean myExhibit) {
    // Creates pending result back into ExhibitActivity
    Intent resultIntent =
        ExhibitActivity.createIntent(backgroundService, currentAudioId.getExhibitId(),
            currentAudioId.getExhibitHash(), myExhibit, pos);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(backgroundService);

    // Adds the back stack for the Intent (but not the Intent itself).
    stackBuilder.addParentStack(ExhibitActivity.class);

    stackBuilder.addNextIntent(resultIntent);
    // The request code is fixed and FLAG_UPDATE_CURRENT is set, so a later call replaces the
    // extras of the existing pending intent instead of keeping the first exhibit's.
    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
        OPEN_AUDIO_PLAYING_ACTIVITY_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);

    // The title is HTML, so it is parsed into styled text before it fills the format argument of
    // the currently-playing string.
    CharSequence audioTitleSpan = Html.fromHtml(currentAudioId.getTitleHtml());

    NotificationCompat.Builder builder = new NotificationCompat.Builder(backgroundService)
        .setContentTitle(backgroundService.getResources().getString(R.string.app_name))
        .setContentText(String.format(
            backgroundService.getResources().getString(R.string.currently_playing_title),
            audioTitleSpan))
        .setSmallIcon(R.drawable.ic_headset_16dp)
        .setContentIntent(resultPendingIntent);
    // Calling this again with the same notification id updates the shown notification instead of
    // adding a second one.
    backgroundService.startForeground(4097, builder.build());
  }

  public void stopServiceForeground() {
    backgroundService.stopForeground(true);
  }
}
