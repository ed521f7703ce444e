package com.google.android.apps.lightcycle.viewer;

import com.google.android.apps.lightcycle.util.PanoMetadata;

/**
 * A panorama as tiles on a sphere: the tiles of its provider span the full 360 degrees around,
 * and as much of the height as their proportions give, centered on the horizon.
 */
public class PanoramaImage {

  private static final float FULL_WIDTH_RAD = (float) (2 * Math.PI);
  private static final float FULL_HEIGHT_RAD = (float) Math.PI;

  private final TileProvider tileProvider;
  private final PanoMetadata metadata;
  private float radPerPixel;
  private float panoHeightRad;

  public PanoramaImage(TileProvider tileProvider, PanoMetadata metadata) {
    this.tileProvider = tileProvider;
    this.metadata = metadata;
    init();
  }

  /** Measures the tiles; call again after the maximum texture size changes. */
  public void init() {
    int tileSize = tileProvider.getTileSize();
    int width = (tileProvider.getTileCountX() - 1) * tileSize + tileProvider.getLastColumnWidth();
    int height = (tileProvider.getTileCountY() - 1) * tileSize + tileProvider.getLastRowHeight();
    radPerPixel = FULL_WIDTH_RAD / width;
    panoHeightRad = Math.min(FULL_HEIGHT_RAD, height * radPerPixel);
  }

  public TileProvider getTileProvider() {
    return tileProvider;
  }

  public float getPanoWidthRad() {
    return FULL_WIDTH_RAD;
  }

  public float getPanoHeightRad() {
    return panoHeightRad;
  }

  public float getTileSizeRad() {
    return tileProvider.getTileSize() * radPerPixel;
  }

  public float getOffsetTopRad() {
    return (FULL_HEIGHT_RAD - panoHeightRad) / 2;
  }

  public float getOffsetLeftRad() {
    return 0;
  }

  public float getLastColumnWidthRad() {
    return tileProvider.getLastColumnWidth() * radPerPixel;
  }

  public float getLastRowHeightRad() {
    return tileProvider.getLastRowHeight() * radPerPixel;
  }

  public void setMaximumTextureSize(int maximumTextureSize) {
    tileProvider.setMaximumTextureSize(maximumTextureSize);
    init();
  }

  /** Degrees of the full panorama image per pixel. */
  public double getDegreesPerPixel() {
    return 360.0 / metadata.imageWidth;
  }
}
