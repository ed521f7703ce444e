/*
 * Converts elapsed real time into a fractional count of scan cycles at a rate that can change.
 * Time is credited lazily: each read or rate change first calls advance(), which adds the time
 * since the last advance divided by the current rate.
 */
package com.google.android.libraries.bluetoothle.scan.util;

public class ScanClock {
  private double scanCycles;
  private final Clock realClock;
  private long realtimeMillisWhenLastAdvanced;
  private long millisPerScanCycle;
  
  public ScanClock(Clock realClock) {
    this.scanCycles = 0;
    this.realtimeMillisWhenLastAdvanced = 0;
    this.millisPerScanCycle = 0;
    this.realClock = realClock;
  }
  
  public void setMillisPerScanCycle(long millisPerScanCycle) {
    // Advance first so the time already elapsed is credited at the old rate before the new one
    // applies. The first call, made while the rate is 0, only records a starting timestamp.
    advance();
    this.millisPerScanCycle = millisPerScanCycle;
  }
  
  public long getMillisPerScanCycle() {
    return millisPerScanCycle;
  }
  
  public double getScanCycles() {
    advance();
    return scanCycles;
  }
  
  private void advance() {
    long realtimeMillisNow = realClock.elapsedRealtimeMillis();
    // A rate of 0 or less accrues no cycles but still moves the timestamp forward, so that idle
    // time is never credited later.
    if (millisPerScanCycle > 0) {
      long realtimeMillisSinceLastAdvanced = realtimeMillisNow - realtimeMillisWhenLastAdvanced;
      // Example: a rate of 1000 ms with 2500 ms elapsed adds 2.5 cycles.
      scanCycles += (double) realtimeMillisSinceLastAdvanced / millisPerScanCycle;
    }
    realtimeMillisWhenLastAdvanced = realtimeMillisNow;
  }
}
