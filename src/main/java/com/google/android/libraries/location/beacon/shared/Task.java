package com.google.android.libraries.location.beacon.shared;

import android.os.Handler;
import android.os.Looper;

/**
 * An abstract class representing a task. Implementations should call the
 * report* methods to notify the listener of their status.
 *
 * The generic types parameters are:
 *  - `Param`: Type(s) of parameters given when this task is started.
 *  - `Progress`: Type(s) of the progress updates during the lifetime of a task.
 *  - `Result`: Type(s) of the result(s) returned when the task finishes.
 *  - `Error`: Type(s) of errors reported when the task finishes.
 */
public abstract class Task<Param, Progress, Result, Error> {
  protected boolean isCancelled = false;
  /**
   * Once set by a success, error or cancel report, every later report, start and progress
   * included, is dropped, so a task ends at most once.
   */
  protected boolean didReportEnd = false;
  protected Listener<Param, Progress, Result, Error> listener;

  // Handler on which the listener callbacks are posted.
  protected Handler handler;

  /**
   * Constructs a new task with the given listener.
   */
  public Task(Listener<Param, Progress, Result, Error> listener, Handler handler) {
    this.listener = listener;
    this.handler = handler;
  }

  public Task(Listener<Param, Progress, Result, Error> listener) {
    // Without a handler, callbacks are posted to the main looper, so listeners run on the UI
    // thread.
    this(listener, new Handler(Looper.getMainLooper()));
  }

  public Task(Handler handler) {
    this(null, handler);
  }

  public Task() {
    this(null, new Handler(Looper.getMainLooper()));
  }

  public synchronized Task<Param, Progress, Result, Error> withListener(
      Listener<Param, Progress, Result, Error> newListener) {
    this.listener = newListener;
    return this;
  }

  /**
   * onCancelling runs at once on the caller's thread; onCancelled comes later, only when the task
   * calls proceed() or reportCancelled().
   */
  public synchronized void cancel() {
    isCancelled = true;
    if (listener != null) {
      listener.onCancelling();
    }
  }

  public synchronized boolean isCancelled() {
    return isCancelled;
  }

  /**
   * Implementations check this between steps; after cancel() it reports cancellation once and
   * returns false.
   */
  protected synchronized boolean proceed() {
    if (isCancelled()) {
      this.reportCancelled();
      return false;
    }
    return true;
  }

  public synchronized void start(final Param... param) {
    this.reportStart(param);
  }

  protected synchronized void reportStart(final Param... param) {
    if (!didReportEnd && listener != null) {
      handler.post(new Runnable() {
        public void run() {
          // The listener field is read when the runnable runs, so a listener set by withListener
          // after posting receives the callback.
          Listener<Param, Progress, Result, Error> current = currentListener();
          if (current != null) {
            current.onStarted(param);
          }
        }
      });
    }
  }

  protected synchronized void reportProgress(final Progress... progress) {
    if (!didReportEnd && listener != null) {
      handler.post(new Runnable() {
        public void run() {
          Listener<Param, Progress, Result, Error> current = currentListener();
          if (current != null) {
            current.onProgress(progress);
          }
        }
      });
    }
  }

  protected synchronized void reportSuccess(final Result... result) {
    if (!didReportEnd) {
      // Set before posting, under the lock, so a concurrent second end report sees it and is
      // dropped.
      didReportEnd = true;
      if (listener != null) {
        handler.post(new Runnable() {
          public void run() {
            Listener<Param, Progress, Result, Error> current = currentListener();
            if (current != null) {
              current.onSuccess(result);
            }
          }
        });
      }
    }
  }

  protected synchronized void reportError(final Error... error) {
    if (!didReportEnd) {
      didReportEnd = true;
      if (listener != null) {
        handler.post(new Runnable() {
          public void run() {
            Listener<Param, Progress, Result, Error> current = currentListener();
            if (current != null) {
              current.onError(error);
            }
          }
        });
      }
    }
  }

  protected synchronized void reportCancelled() {
    if (!didReportEnd) {
      didReportEnd = true;
      if (listener != null) {
        handler.post(new Runnable() {
          public void run() {
            Listener<Param, Progress, Result, Error> current = currentListener();
            if (current != null) {
              current.onCancelled();
            }
          }
        });
      }
    }
  }

  /** Read by the posted reports, so a listener changed after posting is the one called. */
  private synchronized Listener<Param, Progress, Result, Error> currentListener() {
    return listener;
  }

  public interface Listener<Param, Progress, Result, Error> {
    void onStarted(Param... param);
    void onProgress(Progress... progress);
    void onCancelling();
    void onCancelled();
    void onSuccess(Result... result);
    void onError(Error... error);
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
  }
}
