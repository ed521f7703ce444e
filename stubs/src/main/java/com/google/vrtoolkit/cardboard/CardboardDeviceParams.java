// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard), which can't be had here: the
// viewer's lenses, with one plain field of view.
package com.google.vrtoolkit.cardboard;

/** The parameters of the Cardboard viewer. */
public class CardboardDeviceParams {

  private static final float MAX_FOV_DEGREES = 40f;

  public FieldOfView getLeftEyeMaxFov() {
    return new FieldOfView(MAX_FOV_DEGREES, MAX_FOV_DEGREES, MAX_FOV_DEGREES, MAX_FOV_DEGREES);
  }
}
