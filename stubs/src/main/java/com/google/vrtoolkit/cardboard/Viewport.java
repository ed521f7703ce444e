// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard), which can't be had here: the
// part of the surface that a frame covers.
package com.google.vrtoolkit.cardboard;

/** A rectangle of the surface, in pixels. */
public class Viewport {

  public final int x;
  public final int y;
  public final int width;
  public final int height;

  public Viewport(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
