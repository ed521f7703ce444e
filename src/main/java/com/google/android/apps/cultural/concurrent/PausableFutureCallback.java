package com.google.android.apps.cultural.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;

/**
 * A {@link FutureCallback} that hands its result on to a delegate only while it is started. It
 * starts paused; a result that arrives while paused is held and handed on at {@link #start()}.
 * The result is handed on once at most.
 */
public class PausableFutureCallback<T> implements FutureCallback<T> {

  private final FutureCallback<T> delegate;
  private boolean started;
  private boolean done;
  private boolean executed;
  private T result;
  private Throwable failure;

  public PausableFutureCallback(FutureCallback<T> delegate) {
    this.delegate = Preconditions.checkNotNull(delegate);
  }

  /**
   * Returns a callback for the same delegate that has received no result, started or paused as
   * this one is.
   */
  public synchronized PausableFutureCallback<T> createNonExecutedCopy() {
    PausableFutureCallback<T> copy = new PausableFutureCallback<>(delegate);
    copy.started = started;
    return copy;
  }

  /** Hands on a held result, and later results as they arrive. */
  public void start() {
    synchronized (this) {
      started = true;
    }
    deliver();
  }

  /** Holds results until the next {@link #start()}. */
  public synchronized void pause() {
    started = false;
  }

  @Override
  public void onSuccess(T value) {
    synchronized (this) {
      done = true;
      result = value;
    }
    deliver();
  }

  @Override
  public void onFailure(Throwable t) {
    synchronized (this) {
      done = true;
      failure = t;
    }
    deliver();
  }

  private void deliver() {
    synchronized (this) {
      if (!started || !done || executed) {
        return;
      }
      executed = true;
    }
    if (failure != null) {
      delegate.onFailure(failure);
    } else {
      delegate.onSuccess(result);
    }
  }
}
