/*
 * Gives the device's time since boot as a shared RealtimeSource that reads
 * SystemClock.elapsedRealtime.
 */
package com.google.android.apps.cultural.util;

import android.os.SystemClock;

/** The system's clocks. */
public final class ClockUtil {

  /**
   * One stateless instance serves every caller.
   */
  private static final RealtimeSource SYSTEM_REALTIME_SOURCE = new RealtimeSource() {
    @Override
    public long elapsedRealtime() {
      return SystemClock.elapsedRealtime();
    }
  };

  public static RealtimeSource getSystemRealtimeSource() {
    return SYSTEM_REALTIME_SOURCE;
  }

  private ClockUtil() {}
}
