// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard), which can't be had here: the
// head's pose of a frame, looking straight ahead.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

/** The head's orientation. */
public class HeadTransform {

  private final float[] headView = new float[16];

  public HeadTransform() {
    Matrix.setIdentityM(headView, 0);
  }

  public void getHeadView(float[] matrix, int offset) {
    System.arraycopy(headView, 0, matrix, offset, 16);
  }

  /** Pitch, yaw and roll in radians. */
  public void getEulerAngles(float[] angles, int offset) {
    angles[offset] = 0;
    angles[offset + 1] = 0;
    angles[offset + 2] = 0;
  }

  /** The direction the head looks in: -z. */
  public void getForwardVector(float[] vector, int offset) {
    vector[offset] = -headView[8];
    vector[offset + 1] = -headView[9];
    vector[offset + 2] = -headView[10];
  }
}
