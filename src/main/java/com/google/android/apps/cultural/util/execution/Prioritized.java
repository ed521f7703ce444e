package com.google.android.apps.cultural.util.execution;

/**
 * A task that carries a priority. Executors that order their queue run the task whose priority
 * compares greatest first.
 */
public interface Prioritized {

  /** Priorities, from the least urgent to the most urgent. */
  enum Priority {
    BACKGROUND,
    MICROSCOPE_4PLUS,
    MICROSCOPE_3,
    MICROSCOPE_2,
    MICROSCOPE_01,
    FOREGROUND,
    UI,
    HIGHEST
  }

  Priority getPriority();
}
