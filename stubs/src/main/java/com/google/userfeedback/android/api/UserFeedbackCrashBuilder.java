// Stand-in for the user feedback API (com.google.userfeedback.android.api), which can't be had
// here: the crash data attached to a report.
package com.google.userfeedback.android.api;

/** Builds the description of a crash. */
public class UserFeedbackCrashBuilder {

  /** What crashed, and where. */
  public static class CrashData {
    public final String exceptionClassName;
    public final String stackTrace;
    public final String throwClassName;
    public final String throwFileName;
    public final int throwLineNumber;
    public final String throwMethodName;

    CrashData(UserFeedbackCrashBuilder builder) {
      exceptionClassName = builder.exceptionClassName;
      stackTrace = builder.stackTrace;
      throwClassName = builder.throwClassName;
      throwFileName = builder.throwFileName;
      throwLineNumber = builder.throwLineNumber;
      throwMethodName = builder.throwMethodName;
    }
  }

  private String exceptionClassName;
  private String stackTrace;
  private String throwClassName;
  private String throwFileName;
  private int throwLineNumber;
  private String throwMethodName;

  public static UserFeedbackCrashBuilder newInstance() {
    return new UserFeedbackCrashBuilder();
  }

  public UserFeedbackCrashBuilder setExceptionClassName(String name) {
    exceptionClassName = name;
    return this;
  }

  public UserFeedbackCrashBuilder setStackTrace(String trace) {
    stackTrace = trace;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowClassName(String name) {
    throwClassName = name;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowFileName(String name) {
    throwFileName = name;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowLineNumber(int line) {
    throwLineNumber = line;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowMethodName(String name) {
    throwMethodName = name;
    return this;
  }

  public CrashData build() {
    return new CrashData(this);
  }
}
