package com.google.android.apps.cultural.util;

/** A source of the time since boot, which tests can replace. */
public interface RealtimeSource {

  /** Milliseconds since boot, including deep sleep. */
  long elapsedRealtime();
}
