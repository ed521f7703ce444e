package com.google.android.libraries.bluetoothle.scan.util;

/** The clocks that the scanner times its work with; tests replace them. */
public interface Clock {

  /** Milliseconds since the epoch. */
  long currentTimeMillis();

  long elapsedRealtimeNanos();

  long elapsedRealtimeMillis();

  /** Time counted in scan cycles. */
  ScanClock getScanClock();
}
