package com.google.android.apps.cultural.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An {@link Executor} that posts its tasks to a {@link Handler}, by default the main thread's.
 */
public class HandlerExecutor implements Executor {

  private final Handler handler;

  public HandlerExecutor() {
    this(Looper.getMainLooper());
  }

  public HandlerExecutor(Looper looper) {
    handler = new Handler(looper);
  }

  @Override
  public void execute(Runnable command) {
    handler.post(command);
  }

  /** Runs the task after the given delay, in milliseconds. */
  public void executeDelayed(Runnable command, long delayMillis) {
    handler.postDelayed(command, delayMillis);
  }
}
