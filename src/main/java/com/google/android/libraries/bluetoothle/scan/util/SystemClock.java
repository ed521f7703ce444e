/*
 * Provides Clock readings from the system wall clock and Android's elapsed-realtime clock, and
 * owns a single ScanClock driven by those readings.
 */
package com.google.android.libraries.bluetoothle.scan.util;

import android.annotation.TargetApi;

public class SystemClock implements Clock {
  private ScanClock scanClock;

  public SystemClock() {
    scanClock = new ScanClock(this);
  }

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  @Override
  @TargetApi(17)
  public long elapsedRealtimeNanos() {
    return android.os.SystemClock.elapsedRealtimeNanos();
  }
  
  @Override
  public long elapsedRealtimeMillis() {
    return android.os.SystemClock.elapsedRealtime();
  }

  @Override
  public ScanClock getScanClock() {
    return scanClock;
  }
}
