package com.google.android.libraries.bluetoothle.scan.manager;

import android.content.Context;

import com.google.android.libraries.bluetoothle.scan.util.Clock;

/** Stores logic for scheduling the next event listener update. */
public class BluetoothLeScanClientScheduler {

  /** Used to distinguish BluetoothLeScan related intents from unrelated intents. */
  static final String ALARM_ACTION = BluetoothLeScanClientScheduler.class.getName() + ".ALARM";

  /** Delay added to the time of each scheduled alarm. */
  private static final int ALARM_SCHEDULE_DELAY_MILLIS = 500;

  private final BluetoothLeScanClientModel model;
  private final Clock clock;
  final BluetoothLeAlarmScheduler alarmScheduler;

  public BluetoothLeScanClientScheduler(BluetoothLeScanClientModel model, Context context,
      Clock clock, BluetoothLeAlarmScheduler.AlarmReceiver alarmReceiver) {
    this.alarmScheduler = new BluetoothLeAlarmScheduler(context, alarmReceiver, ALARM_ACTION);
    this.model = model;
    this.clock = clock;
  }

  /** Package-private constructor taking a custom BluetoothLeAlarmScheduler. */
  BluetoothLeScanClientScheduler(BluetoothLeScanClientModel model, Clock clock,
      BluetoothLeAlarmScheduler alarmScheduler) {
    this.alarmScheduler = alarmScheduler;
    this.model = model;
    this.clock = clock;
  }

  /** Update the alarm to reflect all previous scan data. */
  public void updateAlarm() {
    // Long.MAX_VALUE here means no batch delivery or lost event is pending.
    long alarmTime = model.getNextScheduledWakeupElapsedRealtimeMillis(clock);
    // Schedule a new alarm only if
    // 1. Currently there are clients.
    // 2. There is some event to schedule.
    if (!model.hasClients() || alarmTime == Long.MAX_VALUE) {
      alarmScheduler.cancelAlarm();
      return;
    }
    // The fixed margin means the alarm fires after the event is due, not on the boundary. Example:
    // 120000 becomes 120500.
    alarmTime += getAlarmScheduleDelayMillis();
    alarmScheduler.setAlarm(alarmTime);
  }

  /**
   * Package-private and non-final, so a subclass in this package can change the margin.
   */
  long getAlarmScheduleDelayMillis() {
    return ALARM_SCHEDULE_DELAY_MILLIS;
  }
}
