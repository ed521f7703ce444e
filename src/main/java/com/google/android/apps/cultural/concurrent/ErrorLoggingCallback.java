package com.google.android.apps.cultural.concurrent;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.FutureCallback;

/** A {@link FutureCallback} that logs a failure, with the operation and its arguments. */
public class ErrorLoggingCallback<T> implements FutureCallback<T> {

  private final String tag;
  private final String message;

  private ErrorLoggingCallback(String tag, String message) {
    this.tag = tag;
    this.message = message;
  }

  /** Returns a callback that logs under {@code tag} that {@code operation} with {@code args} failed. */
  public static <T> ErrorLoggingCallback<T> create(String tag, String operation, Object... args) {
    return new ErrorLoggingCallback<>(tag,
        operation + "(" + Joiner.on(", ").useForNull("null").join(args) + ") failed");
  }

  @Override
  public void onSuccess(T result) {}

  @Override
  public void onFailure(Throwable t) {
    Log.e(tag, message, t);
  }
}
