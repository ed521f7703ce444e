package com.google.android.apps.cultural.streetview;

/**
 * The metadata of a Street View panorama: its orientation and the pyramid of its tiled image.
 * Zoom level 0 is one tile wide; each level doubles the size, up to the full image.
 */
public class TiledPanoMetadata {

  private final double panoYawDegrees;
  private final double panoTiltYawDegrees;
  private final double panoTiltPitchDegrees;
  private final int imageWidth;
  private final int imageHeight;
  private final int tileWidth;
  private final int tileHeight;
  private final double lat;
  private final double lng;
  private final String panoId;

  public TiledPanoMetadata(double panoYawDegrees, double panoTiltYawDegrees,
      double panoTiltPitchDegrees, int imageWidth, int imageHeight, int tileWidth, int tileHeight,
      double lat, double lng, String panoId) {
    this.panoYawDegrees = panoYawDegrees;
    this.panoTiltYawDegrees = panoTiltYawDegrees;
    this.panoTiltPitchDegrees = panoTiltPitchDegrees;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.lat = lat;
    this.lng = lng;
    this.panoId = panoId;
  }

  public double getPanoYawDegrees() {
    return panoYawDegrees;
  }

  public double getPanoTiltYawDegrees() {
    return panoTiltYawDegrees;
  }

  public double getPanoTiltPitchDegrees() {
    return panoTiltPitchDegrees;
  }

  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }

  public String getPanoId() {
    return panoId;
  }

  /** The highest zoom level, where the image has its full size. */
  public int getMaxZoom() {
    int zoom = 0;
    while ((tileWidth << zoom) < imageWidth) {
      zoom++;
    }
    return zoom;
  }

  public int getImageWidthForZoom(int zoom) {
    return Math.max(1, imageWidth >> Math.max(0, getMaxZoom() - zoom));
  }

  public int getImageHeightForZoom(int zoom) {
    return Math.max(1, imageHeight >> Math.max(0, getMaxZoom() - zoom));
  }
}
