package com.google.android.apps.cultural.network;

import com.google.common.base.Preconditions;

/** Delays that double after each failure, from an initial delay up to a maximum. */
public class ExponentialBackoff {

  private final long initialDelayMillis;
  private final long maxDelayMillis;
  private long nextDelayMillis;

  public ExponentialBackoff(long initialDelayMillis, long maxDelayMillis) {
    Preconditions.checkArgument(initialDelayMillis > 0 && maxDelayMillis >= initialDelayMillis);
    this.initialDelayMillis = initialDelayMillis;
    this.maxDelayMillis = maxDelayMillis;
    this.nextDelayMillis = initialDelayMillis;
  }

  /** Returns the delay before the next attempt, and doubles the one after it. */
  public synchronized long getNextDelay() {
    long delay = nextDelayMillis;
    nextDelayMillis = Math.min(maxDelayMillis, nextDelayMillis * 2);
    return delay;
  }

  /** Starts over from the initial delay, after a success. */
  public synchronized void reset() {
    nextDelayMillis = initialDelayMillis;
  }
}
