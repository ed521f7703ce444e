package com.google.android.apps.cultural.util;

/** A source of wall-clock time, which tests can replace. */
public interface TimeSource {

  /** Milliseconds since the epoch. */
  long currentTimeMillis();
}
