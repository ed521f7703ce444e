/*
 * Answers TimeSource calls from System.currentTimeMillis.
 */
package com.google.android.apps.cultural.util;

/** The system's wall clock. */
public class SystemTimeSource implements TimeSource {

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
