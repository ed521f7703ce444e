// Stand-in for the capture engine's GUI manager, which can't be had here: the type of the
// elements that it draws and hands touches to.
package com.google.android.apps.lightcycle.panorama;

import android.view.MotionEvent;

/** Draws the capture view's controls. */
public class GuiManager {

  /** A control of the capture view. */
  public interface GuiElement {
    void draw(float[] transform);

    boolean handleEvent(MotionEvent event);

    void setVisible(boolean visible);

    void setEnabled(boolean enabled);
  }
}
