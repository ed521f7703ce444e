package com.google.android.apps.cultural.util.execution;

/**
 * A task numbered in the order it was created, so that tasks of equal priority run in that order.
 */
public interface Sequential {

  long getSequenceNumber();
}
