package com.google.android.apps.cultural.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An {@link Executor} that runs its tasks on a {@link Handler}'s thread, by default the main
 * thread: at once when called on that thread, so that a future cancelled there has its callbacks
 * run before the canceller goes on, and posted from any other thread.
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
    if (Looper.myLooper() == handler.getLooper()) {
      command.run();
    } else {
      handler.post(command);
    }
  }

  /** Runs the task after the given delay, in milliseconds. */
  public void executeDelayed(Runnable command, long delayMillis) {
    handler.postDelayed(command, delayMillis);
  }
}
