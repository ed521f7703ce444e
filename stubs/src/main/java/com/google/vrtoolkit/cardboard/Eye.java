// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard), which can't be had here: one
// eye of a frame, looking straight ahead through a symmetric frustum.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

/** One eye's view and projection. */
public class Eye {

  /** Which eye. */
  public static class Type {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
  }

  private final int type;
  private final FieldOfView fov;
  private final float aspect;
  private final float[] eyeView = new float[16];

  public Eye(int type, FieldOfView fov, float aspect) {
    this.type = type;
    this.fov = fov;
    this.aspect = aspect;
    Matrix.setIdentityM(eyeView, 0);
  }

  public int getType() {
    return type;
  }

  /** The transform from the head's space to this eye's. */
  public float[] getEyeView() {
    return eyeView;
  }

  public float[] getPerspective(float zNear, float zFar) {
    float[] perspective = new float[16];
    Matrix.perspectiveM(perspective, 0, fov.getTop() + fov.getBottom(), aspect, zNear, zFar);
    return perspective;
  }
}
