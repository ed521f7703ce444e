package com.google.android.apps.lightcycle.viewer;

import android.graphics.Bitmap;

/** The image of one tile of a panorama, at its column and row. */
public class Tile {

  public final Bitmap bitmap;
  public final int x;
  public final int y;
  public final int width;
  public final int height;

  public Tile(Bitmap bitmap, int x, int y, int width, int height) {
    this.bitmap = bitmap;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
