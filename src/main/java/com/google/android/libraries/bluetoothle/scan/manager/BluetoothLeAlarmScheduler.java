package com.google.android.libraries.bluetoothle.scan.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.libraries.bluetoothle.scan.util.Logger;

/**
 * Class to set alarms for wakeup at a given time and automatically register to receive it and
 * execute a callback.
 */
public class BluetoothLeAlarmScheduler {
  /** Callback for the alarm-received action. */
  public interface AlarmReceiver {
    /** Called when the alarm is received. */
    void onAlarmReceived();
  }
  public BluetoothLeAlarmScheduler(
      Context context, final AlarmReceiver alarmReceiver, final String alarmAction) {
    // Uses request code 0, no flags and an intent limited to this package. Every alarm therefore
    // shares one PendingIntent, and setting a new one replaces the last.
    this(
        context,
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
        alarmReceiver,
        alarmAction,
        PendingIntent.getBroadcast(
            context, 0, new Intent(alarmAction).setPackage(context.getPackageName()), 0));
  }

  BluetoothLeAlarmScheduler(
      Context context,
      AlarmManager alarmManager,
      final AlarmReceiver alarmReceiver,
      final String alarmAction,
      PendingIntent alarmPendingIntent) {
    this.context = context;
    this.alarmManager = alarmManager;
    this.alarmPendingIntent = alarmPendingIntent;
    this.alarmAction = alarmAction;
    this.broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context localContext, final Intent intent) {
        // The receiver is registered for this action only. The check guards against any other
        // intent reaching it.
        if (alarmAction.equals(intent.getAction())) {
          alarmReceiver.onAlarmReceived();
        }
      }
    };
  }

  /**
   * Sets the operation to be run and the time at which to run it.  Only 1 alarm can be set at
   * a time.  Use the AlarmManager to handle timers.
   */
  public synchronized void setAlarm(long timeToRunOperationRealtimeMillis) {
    // Returns early only while the receiver is registered and the same time is already set.
    if (isAlarmRegistered && timeToRunOperationRealtimeMillis == nextWakeupRealtimeMillis) {
      // Don't reset the same alarm again
      return;
    }

    // Registers the receiver once, on the first alarm. Later alarms reuse that registration.
    if (!isAlarmRegistered) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(alarmAction);
      context.registerReceiver(broadcastReceiver, filter);
      isAlarmRegistered = true;
    }
    // The time is on the elapsedRealtime clock, and the alarm wakes the device.
    this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        timeToRunOperationRealtimeMillis, alarmPendingIntent);
    nextWakeupRealtimeMillis = timeToRunOperationRealtimeMillis;
  }

  /**
   * Cancels the alarm, if set.
   */
  public synchronized void cancelAlarm() {
    // Does nothing if no alarm was ever set or it was already cancelled.
    if (isAlarmRegistered) {
      alarmManager.cancel(alarmPendingIntent);
      try {
        context.unregisterReceiver(broadcastReceiver);
      } catch (IllegalArgumentException e) {
        Logger.logWarning("Unexpected IllegalArgumentException while unregistering alarm receiver");
      }
      isAlarmRegistered = false;
    }
  }

  final BroadcastReceiver broadcastReceiver;
  long nextWakeupRealtimeMillis;
  private final AlarmManager alarmManager;
  private final PendingIntent alarmPendingIntent;
  private final Context context;
  private final String alarmAction;
  private boolean isAlarmRegistered;
}
