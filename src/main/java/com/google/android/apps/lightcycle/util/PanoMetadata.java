package com.google.android.apps.lightcycle.util;

/**
 * The size in pixels of a panorama image. A full panorama is 360 degrees wide and 180 degrees
 * high; a narrower image covers its share of that, centered on the horizon.
 */
public class PanoMetadata {

  public final int imageWidth;
  public final int imageHeight;

  public PanoMetadata(int imageWidth, int imageHeight) {
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
  }
}
