/*
 * Adds a deadline to Task: start posts a timeout Runnable on the handler, delayed by
 * timeoutMillis, then reports the start. If that Runnable fires before the task has ended,
 * timedOut marks the task timed out and posts onTimedOut; reportSuccess, reportError and
 * reportCancelled first remove the pending Runnable and then defer to Task, whose didReportEnd
 * flag lets only the first ending reach the listener.
 */
package com.google.android.libraries.location.beacon.shared;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that terminates after a set period of time.
 *
 * @see Task
 */
public abstract class TimeLimitedTask<Param, Progress, Result, Error>
    extends Task<Param, Progress, Result, Error> {
  /**
   * Set only by timedOut; once true, proceed returns false.
   */
  protected boolean didTimeOut = false;
  protected long timeoutMillis;
  protected Runnable timeoutRunnable = null;

  /**
   * Constructs a task with a listener and timeout.
   */
  public TimeLimitedTask(Listener<Param, Progress, Result, Error> listener,
      Handler handler, long timeoutMillis) {
    super(listener, handler);
    this.timeoutMillis = timeoutMillis;
  }

  public TimeLimitedTask(Listener<Param, Progress, Result, Error> listener,
      long timeoutMillis) {
    this(listener, new Handler(Looper.getMainLooper()), timeoutMillis);
  }

  public TimeLimitedTask(Handler handler, long timeoutMillis) {
    this(null, handler, timeoutMillis);
  }

  public TimeLimitedTask(long timeoutMillis) {
    this(null, new Handler(Looper.getMainLooper()), timeoutMillis);
  }

  public synchronized TimeLimitedTask<Param, Progress, Result, Error> withListener(
      Listener<Param, Progress, Result, Error> newListener) {
    this.listener = newListener;
    return this;
  }

  /**
   * Casts the listener to the derived Listener instance with timeout
   * callbacks.
   */
  public synchronized Listener<Param, Progress, Result, Error> getListener() {
    // Unchecked cast that assumes the stored listener implements this class's Listener, the one
    // with onTimedOut.
    return (Listener<Param, Progress, Result, Error>) this.listener;
  }

  public synchronized boolean didTimeOut() {
    return didTimeOut;
  }

  @Override
  protected synchronized boolean proceed() {
    if (didTimeOut()) {
      return false;
    }
    return super.proceed();
  }

  @Override
  public synchronized void start(final Param... param) {
    timeoutRunnable = new Runnable() {
      public void run() {
        timedOut();
      }
    };
    // Measured from start: with timeoutMillis 5000, the timeout fires about 5 s after start unless
    // an ending report removes it first.
    handler.postDelayed(timeoutRunnable, timeoutMillis);
    reportStart(param);
  }

  public synchronized void timedOut() {
    // If the task was cancelled, proceed reports the cancellation instead and didTimeOut stays
    // false.
    if (proceed()) {
      didTimeOut = true;
      reportTimedOut();
    }
  }

  protected synchronized void reportTimedOut() {
    if (!didReportEnd) {
      didReportEnd = true;
      if (listener != null) {
        handler.post(new Runnable() {
          public void run() {
            Listener<Param, Progress, Result, Error> current = getListener();
            if (current != null) {
              current.onTimedOut();
            }
          }
        });
      }
    }
  }

  @Override
  protected synchronized void reportSuccess(final Result... result) {
    // Removing the pending timeout first keeps a task that already succeeded from later having
    // didTimeOut set to true.
    handler.removeCallbacks(timeoutRunnable);
    super.reportSuccess(result);
  }

  @Override
  protected synchronized void reportError(final Error... error) {
    handler.removeCallbacks(timeoutRunnable);
    super.reportError(error);
  }

  @Override
  protected synchronized void reportCancelled() {
    handler.removeCallbacks(timeoutRunnable);
    super.reportCancelled();
  }

  public static interface Listener<Param, Progress, Result, Error>
      extends Task.Listener<Param, Progress, Result, Error> {
    public void onTimedOut();
  }

  public static abstract class DefaultListener<Param, Progress, Result, Error>
      implements Listener<Param, Progress, Result, Error> {
    @Override
    public void onStarted(Param... param) {
    }
    @Override
    public void onProgress(Progress... progress) {
    }
    @Override
    public void onCancelling() {
    }
    @Override
    public void onCancelled() {
    }
    @Override
    public void onSuccess(Result... result) {
    }
    @Override
    public void onError(Error... error) {
    }
    @Override
    public void onTimedOut() {
    }
  }
}
