package com.google.android.apps.cultural.content;

import com.google.protos.micro.cultural;

/**
 * Hook for expanding MicroscopeZoom regions.
 */
public class MicroscopeZoomExpansion {

  /**
   * Returns the given region unchanged.
   */
  public static cultural.MicroscopeZoom expand(
      cultural.MicroscopeZoom microscopeZoom, int imageWidth, int imageHeight) {
    // Width and height are ignored, and the same instance is returned.
    return microscopeZoom;
  }
}
