// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard), which can't be had here: an
// eye's field of view, in degrees from the center to each side.
package com.google.vrtoolkit.cardboard;

/** The angles of an eye's field of view. */
public class FieldOfView {

  private final float left;
  private final float right;
  private final float bottom;
  private final float top;

  public FieldOfView(float left, float right, float bottom, float top) {
    this.left = left;
    this.right = right;
    this.bottom = bottom;
    this.top = top;
  }

  public float getLeft() {
    return left;
  }

  public float getRight() {
    return right;
  }

  public float getBottom() {
    return bottom;
  }

  public float getTop() {
    return top;
  }
}
