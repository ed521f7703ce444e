package com.google.android.apps.cultural.cardboard;

/**
 * Interface for event recipients in the VR UI, such as VR overlays like the gaze cursor and
 * menus.
 */
public interface CardboardEventHandler {

  /**
   * Signal a Cardboard trigger event (button push / magnet).
   *
   * @return true if this handler has consumed the trigger; false otherwise.
   */
  boolean onCardboardTrigger();

  /**
   * Returns true when this handler is rendering a VR gaze cursor that the user can interact with;
   * e.g. buttons in the VR UI.
   */
  boolean isGazeCursorActive();
}
