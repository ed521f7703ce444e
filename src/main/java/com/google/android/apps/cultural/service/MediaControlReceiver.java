package com.google.android.apps.cultural.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Simple broadcast receiver that receives all of the "media button" events,
 * and re-broadcasts them under the app's own action.
 */
public class MediaControlReceiver extends BroadcastReceiver {

  public static final String ACTION_MEDIA_BUTTON = "com.google.android.apps.cultural.ACTION_MEDIA_BUTTON";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Other actions are ignored. Extras, such as the key event, are copied only when the incoming
    // intent carries any.
    if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
      Intent newIntent = new Intent(ACTION_MEDIA_BUTTON);
      if (intent.getExtras() != null) {
        newIntent.putExtras(intent.getExtras());
      }
      context.sendBroadcast(newIntent);
    }
  }
}
