package com.google.android.apps.cultural.ui;

/** A view that the user can switch into and out of manipulation (pan and zoom) mode. */
public interface Manipulable {

  /**
   * Enters or leaves manipulation mode, logging the change as the given event type. Returns
   * whether the mode changed.
   */
  boolean setManipulationMode(boolean newMode, int eventType);
}
