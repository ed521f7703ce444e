package com.google.android.apps.cultural.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.TokenUnavailableException;
import com.google.android.apps.cultural.concurrent.HandlerExecutor;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackCrashBuilder;
import com.google.userfeedback.android.api.UserFeedbackSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Helper to send silent feedback to UserFeedback.
 */
public class SilentFeedbackHelper {
  private final Context context;
  private final AndroidPreferences androidPreferences;

  public SilentFeedbackHelper(Context context, AndroidPreferences androidPreferences) {
    this.context = context;
    this.androidPreferences = androidPreferences;
  }

  /**
   * Adds a callback to the given future that can trigger a silent feedback.
   *
   * @param future         is a ListenableFuture that, if it fails, can trigger the silent feedback
   * @param feedbackDesc   is the description the feedback will display.
   * @param additionalData is additional data that could be associated to this feedback.
   * @param <T>            is the type parameter of the passed in future
   * @return the passed in future.
   */
  public <T> ListenableFuture<T> add(
      ListenableFuture<T> future, String feedbackDesc, @Nullable String additionalData) {
    // The callback runs on the main looper, so for futures added here sendFeedback is always
    // called on the main thread. Successful results are ignored.
    Futures.addCallback(
        future,
        new SilentFeedbackCallback<>(this, feedbackDesc, additionalData),
        new HandlerExecutor(Looper.getMainLooper()));
    // Returns the same future so callers can chain calls. The callback does not change its result.
    return future;
  }

  /**
   * Does nothing unless the silent-feedback preference is enabled when this runs, not when the
   * callback was added. A null additionalData or throwable is left out of the report.
   */
  public void sendFeedback(
      String feedbackDesc, @Nullable String additionalData, @Nullable Throwable throwable) {
    if (androidPreferences.isSilentFeedbackEnabled()) {
      UserFeedbackSpec spec =
          new UserFeedbackSpec(
              null, context, null, FEEDBACK_LOG_TAG, CRASH_REPORT_ACTIVITY_TAG, null, false);
      // Keeps the list of running apps out of the report.
      spec.setRunningAppsEnabled(false);
      if (additionalData != null) {
        // Extra data is attached as UTF-8 bytes labelled text/plain.
        spec.addProductSpecificBinaryData(
            FEEDBACK_ADDITIONAL_TEXT_DATA_FIELD,
            FEEDBACK_ADDITIONAL_TEXT_DATA_TYPE,
            additionalData.getBytes(Charsets.UTF_8));
      }

      if (throwable != null) {
        // getCanonicalName() is null for anonymous and local classes, so the exception class name
        // can be null for them.
        UserFeedbackCrashBuilder crashBuilder =
            UserFeedbackCrashBuilder.newInstance()
                .setExceptionClassName(throwable.getClass().getCanonicalName())
                .setStackTrace(printCleanedThrowable(throwable));
        // A stack trace can be empty, and indexing it would then throw. In that case the thrower
        // fields stay unset.
        if (throwable.getStackTrace().length > 0) {
          StackTraceElement thrownBy = throwable.getStackTrace()[0]; // First element should be thrower.
          crashBuilder
              .setThrowClassName(thrownBy.getClassName())
              .setThrowFileName(thrownBy.getFileName())
              .setThrowLineNumber(thrownBy.getLineNumber())
              .setThrowMethodName(thrownBy.getMethodName());
        }
        spec.setCrashData(crashBuilder.build());
      }

      UserFeedback uf = new UserFeedback();
      // A null description throws NullPointerException here, but only when feedback is enabled.
      uf.silentSubmitFeedback(spec, Preconditions.checkNotNull(feedbackDesc));
    }
  }

  /**
   * Prints the stack trace of the Throwable removing cycles. Does traverse "Caused-by"
   * and "Suppressed" throwables.
   */
  @VisibleForTesting
  static String printCleanedThrowable(Throwable throwable) {
    StringBuilder result = new StringBuilder();
    // The set records throwables already printed. Reaching one again, for example through a cause
    // cycle, stops that branch, so the output is always finite.
    printCleanedThrowableHelper(throwable, result, new HashSet<Throwable>(), null);
    return result.toString();
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private static void printCleanedThrowableHelper(
      Throwable throwable, StringBuilder trace, Set<Throwable> printedThrowables, String prefix) {
    if (throwable == null || printedThrowables.contains(throwable)) {
      return;
    }

    printedThrowables.add(throwable);
    if (prefix != null) {
      trace.append(prefix);
    }
    // Only the class name is written, never the message. Example: "java.io.IOException:\n\tat
    // a.B.c(B.java:10)\nCaused by: ...".
    trace.append(throwable.getClass().getName()).append(':');

    for (StackTraceElement stackInfo : throwable.getStackTrace()) {
      trace.append("\n\tat ");
      trace.append(stackInfo);
    }

    // getSuppressed() exists only from API 19, so older devices omit suppressed throwables.
    // Suppressed entries are printed before the cause.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      for (Throwable supressed : throwable.getSuppressed()) {
        printCleanedThrowableHelper(supressed, trace, printedThrowables, "\nSuppressed: ");
      }
    }

    if (throwable.getCause() != null) {
      printCleanedThrowableHelper(
          throwable.getCause(), trace, printedThrowables, "\nCaused by: ");
    }
  }

  /**
   * A failure callback that will trigger silent feedback.
   *
   * @param <T> is the type parameter of a future that triggers the silent feedback.
   */
  public static class SilentFeedbackCallback<T> implements FutureCallback<T> {
    private final SilentFeedbackHelper silentFeedbackUtil;
    private final String feedbackDescription;
    @Nullable
    private final String additionalData;

    private SilentFeedbackCallback(
        SilentFeedbackHelper silentFeedbackUtil,
        String feedbackDescription,
        @Nullable String additionalData) {
      this.silentFeedbackUtil = silentFeedbackUtil;
      this.feedbackDescription = feedbackDescription;
      this.additionalData = additionalData;
    }

    @Override
    public void onSuccess(@Nullable T v) {}

    @Override
    public void onFailure(Throwable t) {
      // Do not report cancellations or TokenUnavailableException
      if (!(t instanceof TokenUnavailableException) && !(t instanceof CancellationException)) {
        silentFeedbackUtil.sendFeedback(feedbackDescription, additionalData, t);
      }
    }
  }

  private static final String FEEDBACK_LOG_TAG = "tag:ci.*";

  private static final String CRASH_REPORT_ACTIVITY_TAG =
      "com.google.android.apps.cultural.CRASH_REPORT";

  private static final String FEEDBACK_ADDITIONAL_TEXT_DATA_FIELD = "additional_text_data";
  private static final String FEEDBACK_ADDITIONAL_TEXT_DATA_TYPE =
      "text/plain";
}
