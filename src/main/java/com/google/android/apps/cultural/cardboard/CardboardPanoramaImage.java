/*
 * Adapts a lightcycle PanoramaImage for the Cardboard viewer, forwarding most calls to the wrapped
 * image, which holds the tile layout and angular geometry. The three offset getters instead look
 * at the image's tile provider. Only when that provider is a PanoTileSet do they return yaw and
 * tilt angles from its TiledPanoMetadata. Any other provider yields 0.
 */
package com.google.android.apps.cultural.cardboard;

import com.google.android.apps.cultural.streetview.PanoTileSet;
import com.google.android.apps.cultural.streetview.TiledPanoMetadata;
import com.google.android.apps.lightcycle.util.PanoMetadata;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.android.apps.lightcycle.viewer.TileProvider;
import com.google.common.base.Preconditions;

import java.io.IOException;

/** Wraps a PanoramaImage. */
public class CardboardPanoramaImage {
  /**
   * Every forwarded call reads this one image, which is fixed at construction and never replaced.
   */
  private final PanoramaImage panoramaImage;

  /**
   * Builds a new image from the given provider and metadata, so the offset getters later inspect
   * exactly this provider.
   */
  public CardboardPanoramaImage(TileProvider tileProvider, PanoMetadata panoMetadata) {
    this.panoramaImage = new PanoramaImage(tileProvider, panoMetadata);
  }

  public CardboardPanoramaImage(PanoramaImage panoramaImage) {
    // A null image is rejected here with NullPointerException instead of failing on the first
    // forwarded call.
    this.panoramaImage = Preconditions.checkNotNull(panoramaImage);
  }

  public void buildPanoDepthMap(String uncompressedDepthMap) throws IOException {}

  public DepthMap getDepthMap() {
    return null;
  }

  /**
   * Reads degrees from the tile set's metadata, narrowed from double to float. For example, a
   * provider that is not a PanoTileSet gives 0, the same as no offset.
   */
  public float getPanoYawOffsetDegrees() {
    if (panoramaImage.getTileProvider() instanceof PanoTileSet) {
      PanoTileSet tileSet = (PanoTileSet) panoramaImage.getTileProvider();
      TiledPanoMetadata metadata = tileSet.getMetadata();
      return (float) metadata.getPanoYawDegrees();
    }

    return 0;
  }

  /**
   * Same lookup as the yaw offset, but reads the tilt's yaw component; other providers also give
   * 0.
   */
  public float getPanoTiltYawOffsetDegrees() {
    if (panoramaImage.getTileProvider() instanceof PanoTileSet) {
      PanoTileSet tileSet = (PanoTileSet) panoramaImage.getTileProvider();
      TiledPanoMetadata metadata = tileSet.getMetadata();
      return (float) metadata.getPanoTiltYawDegrees();
    }

    return 0;
  }

  /**
   * Reads the tilt's pitch component by the same PanoTileSet check, falling back to 0.
   */
  public float getPanoTiltPitchOffsetDegrees() {
    if (panoramaImage.getTileProvider() instanceof PanoTileSet) {
      PanoTileSet tileSet = (PanoTileSet) panoramaImage.getTileProvider();
      TiledPanoMetadata metadata = tileSet.getMetadata();
      return (float) metadata.getPanoTiltPitchDegrees();
    }

    return 0;
  }

  public void init() {
    panoramaImage.init();
  }

  public TileProvider getTileProvider() {
    return panoramaImage.getTileProvider();
  }

  public float getPanoWidthRad() {
    return panoramaImage.getPanoWidthRad();
  }

  public float getPanoHeightRad() {
    return panoramaImage.getPanoHeightRad();
  }

  public float getTileSizeRad() {
    return panoramaImage.getTileSizeRad();
  }

  public float getOffsetTopRad() {
    return panoramaImage.getOffsetTopRad();
  }

  public float getOffsetLeftRad() {
    return panoramaImage.getOffsetLeftRad();
  }

  public float getLastColumnWidthRad() {
    return panoramaImage.getLastColumnWidthRad();
  }

  public float getLastRowHeightRad() {
    return panoramaImage.getLastRowHeightRad();
  }

  /**
   * The limit is forwarded unchanged, with no range check at this level.
   */
  public void setMaximumTextureSize(int maximumTextureSize) {
    panoramaImage.setMaximumTextureSize(maximumTextureSize);
  }

  public double getDegreesPerPixel() {
    return panoramaImage.getDegreesPerPixel();
  }
}
