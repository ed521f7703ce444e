package com.google.android.apps.cultural.streetview.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the cloud messages for offline Street View and hands them to {@link GcmIntentService},
 * holding a wake lock until the service has handled them.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ComponentName service = new ComponentName(context.getPackageName(),
        GcmIntentService.class.getName());
    startWakefulService(context, intent.setComponent(service));
    setResultCode(Activity.RESULT_OK);
  }
}
