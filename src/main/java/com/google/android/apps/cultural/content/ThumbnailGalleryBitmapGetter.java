/*
 * Turns an asset into a future thumbnail Bitmap by visiting it with a Getter. Each per-type
 * handler requests the image from the background service and stores the returned future with
 * setValue. Every Getter made by one instance shares that instance's service and rect, which set
 * the thumbnail bounds.
 */
package com.google.android.apps.cultural.content;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.common.util.concurrent.ListenableFuture;

/** Gets the thumbnail Bitmap for the given AssetData. */
public class ThumbnailGalleryBitmapGetter {
  private final BackgroundServiceProxy backgroundService;
  private final Rect rect;

  public ThumbnailGalleryBitmapGetter(BackgroundServiceProxy backgroundService, Rect rect) {
    this.backgroundService = backgroundService;
    this.rect = rect;
  }

  /**
   * Getter is an inner class, so each one sees this instance's service and rect.
   */
  public Getter newGetter() {
    return new Getter();
  }

  public class Getter
      extends AssetDataGetter<ListenableFuture<Bitmap>> {

    @Override
    public boolean handlePano(PanoAssetData cellData) {
      // Only the rect's width and height are used; for example, Rect(10, 20, 110, 95) gives a 100
      // by 75 size.
      Point thumbSize =
          new Point(rect.right - rect.left, rect.bottom - rect.top);
      setValue(backgroundService.getAssetStaticPano(CulturalBitmapFactory.INSTANCE, cellData, thumbSize));
      return true;
    }

    @Override
    public boolean handleVideo(VideoAssetData cellData) {
      // Unlike the pano branch, this passes the whole rect, along with the exhibit id, hash and
      // asset id from the resource key.
      ListenableFuture<Bitmap> bitmapAsset =
          backgroundService.getAssetBitmap(
              CulturalBitmapFactory.INSTANCE,
              cellData.getResourceKey().getExhibitId(),
              cellData.getResourceKey().getExhibitHash(),
              cellData.getResourceKey().getAssetId(),
              rect);
      setValue(bitmapAsset);
      return true;
    }

    @Override
    public boolean handleMicroscopeZoom(MicroscopeZoomAssetData cellData) {
      String exhibitId = cellData.getResourceKey().getExhibitId();
      String exhibitHash = cellData.getResourceKey().getExhibitHash();
      String assetId = cellData.getResourceKey().getAssetId();
      // Uses the same key fields as the video case, plus the asset's microscope zoom value.
      setValue(
          backgroundService.getMicroscopeImageBitmap(
              CulturalBitmapFactory.INSTANCE, exhibitId, exhibitHash, assetId,
              cellData.getMicroscopeZoom(), rect));
      return true;
    }
  }
}
