package com.google.android.apps.cultural.ui.controller;

import static com.google.common.base.Preconditions.checkNotNull;

import android.graphics.Bitmap;

import com.google.android.apps.cultural.concurrent.HandlerExecutor;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * {@link Controller} for a ui which can show photos, videos, and any other asset type.
 */
public class AssetWidgetManager implements Controller<AssetWidgetManager, AssetWidgetManager.UI> {
  /** Callback interface for the ui of a {@link Controller}. */
  public interface UI extends Controller.UI<AssetWidgetManager> {
    void showBitmap(ListenableFuture<Bitmap> bitmap);

    void showBitmap(ListenableFuture<Bitmap> bitmap, float startX, float startY, float returnX,
        float returnY);

    void showAssetVideo(
        String videoId, Optional<Long> startOffset, Optional<Long> playDurationInMillis);

    boolean isLoaded();

    void showStreetViewIndicator();

    void showMicroscope(MicroscopeImageViewManager microscopeManager);

    void showStreetViewCopyright(boolean status);
  }

  private static final String TAG = "ci.AssetController";

  private static final boolean DEBUG = false;

  private final MicroscopeImageViewManager microscopeManager;
  private final AssetColumnData cellData;
  private final BackgroundServiceProxy backgroundServiceProxy;
  private UI ui;
  private final CulturalBitmapFactory bitmapFactory;
  private final boolean enableStreetViewCopyright;

  public AssetWidgetManager(AssetColumnData cellData,
      Executor executor,
      BackgroundServiceProxy backgroundServiceProxy) {
    this(cellData, executor, backgroundServiceProxy, CulturalBitmapFactory.INSTANCE);
  }

  public AssetWidgetManager(AssetColumnData cellData,
      Executor executor,
      BackgroundServiceProxy backgroundServiceProxy,
      CulturalBitmapFactory culturalBitmapFactory) {
    // Arguments are evaluated left to right, so both null checks run before
    // MicroscopeImageViewManager.create receives cellData and backgroundServiceProxy.
    this(checkNotNull(cellData, "cellData"),
        checkNotNull(backgroundServiceProxy, "backgroundServiceProxy"),
        culturalBitmapFactory,
        MicroscopeImageViewManager.create(
            cellData, backgroundServiceProxy, culturalBitmapFactory, executor),
        true);
  }

  public AssetWidgetManager(AssetColumnData cellData,
      BackgroundServiceProxy backgroundServiceProxy,
      CulturalBitmapFactory culturalBitmapFactory,
      MicroscopeImageViewManager microscopeImageViewManager,
      boolean enableStreetViewCopyright) {
    this.cellData = checkNotNull(cellData);
    this.backgroundServiceProxy = checkNotNull(backgroundServiceProxy);
    this.bitmapFactory = culturalBitmapFactory;
    this.microscopeManager = microscopeImageViewManager;
    this.enableStreetViewCopyright = enableStreetViewCopyright;
  }

  @Override
  public void bindUI(UI ui) {
    checkNotNull(backgroundServiceProxy, "backgroundServiceProxy");
    this.ui = checkNotNull(ui);

    AssetData.Handler assetDataHandler = new AssetData.Handler() {
      @Override
      public boolean handlePano(PanoAssetData assetData) {
        // The pano request is issued on every bind, even when the check below then skips showing
        // it.
        ListenableFuture<Bitmap> bitmap =
            backgroundServiceProxy.getAssetStaticPano(bitmapFactory, assetData, null);
        // In case a rebind of the ui happened in the meantime, only show the
        // asset again if there isn't a bitmap already being displayed or in
        // process of loading.
        if (!AssetWidgetManager.this.ui.isLoaded()) {
          // The UI receives the future itself and is expected to handle a load that has not
          // finished yet.
          AssetWidgetManager.this.ui.showBitmap(bitmap);
          // The field is read again when the callback runs, because the UI may have been unbound
          // (null) or replaced by then. A failed load shows nothing extra.
          Futures.addCallback(bitmap, new FutureCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
              // Only show the "Street View" indicator when load succeeds.
              if (AssetWidgetManager.this.ui != null) {
                AssetWidgetManager.this.ui.showStreetViewIndicator();
                AssetWidgetManager.this.ui.showStreetViewCopyright(enableStreetViewCopyright);
              }
            }

            @Override
            public void onFailure(Throwable e) {}
          }, new HandlerExecutor());
        }
        // Every handler returns true, and the result of handle() is ignored by bindUI.
        return true;
      }

      @Override
      public boolean handleMicroscopeZoom(MicroscopeZoomAssetData assetData) {
        // In case a rebind of the ui happened in the meantime, only show the
        // asset again if there isn't a bitmap already being displayed or in
        // process of loading.
        if (!AssetWidgetManager.this.ui.isLoaded()) {
          AssetWidgetManager.this.ui.showMicroscope(microscopeManager);
        }
        return true;
      }

      @Override
      public boolean handleVideo(VideoAssetData assetData) {
        // Binding does nothing for video. Playback starts only through notifyVisible.
        return true;
      }
    };
    cellData.getAssetData().handle(assetDataHandler);
  }

  @Override
  public void unbindUI() {
    // Pending pano callbacks check for this null before touching the UI.
    ui = null;
  }

  /**
   * Play the video immediately if the current asset is video. Does nothing if the asset is
   * not videos or the video is already playing/loaded.
   */
  public void notifyVisible(){
    // Requires a bound UI. With ui null, the isLoaded call below throws NullPointerException.
    if (cellData.getAssetData() instanceof VideoAssetData) {
      if (!ui.isLoaded()) {
        VideoAssetData videoAssetData = (VideoAssetData) cellData.getAssetData();
        ui.showAssetVideo(videoAssetData.getVideoId(), videoAssetData.getVideoStartOffsetInMillis(),
            videoAssetData.getVideoPlayDurationInMillis());
      }
    }
  }
}
