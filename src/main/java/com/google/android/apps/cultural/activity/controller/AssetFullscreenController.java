/*
 * Loads a fullscreen asset according to its type and hands the results to a bound UI. bindUI
 * stores the UI and dispatches the asset to an inner loader. A video asset makes the loader throw.
 * A pano asset starts an asynchronous panorama fetch whose result is shown only if a UI is still
 * bound. A microscope zoom asset gets a lazily created manager that is given to the UI. saveState
 * and restoreState keep the microscope zoom as serialized bytes under one fixed key; the restored
 * zoom is applied only inside the microscope handler, so restoreState must run before bindUI for
 * it to take effect.
 */
package com.google.android.apps.cultural.activity.controller;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.cultural.concurrent.HandlerExecutor;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.streetview.StreetviewUriBuilder;
import com.google.android.apps.cultural.ui.controller.Controller;
import com.google.android.apps.cultural.ui.controller.MicroscopeImageViewManager;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;

import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * A view controller for a fullscreen asset.
 *
 * <p/>This class is responsible for loading and displaying an asset
 * according to its type. It asks a {@link BackgroundServiceProxy} to fetch all non-ui resources
 * required to display the asset.
 * Once resources are loaded, it delegates to a {@link UI} object whatever is required to
 * display loaded resources.
 */
public class AssetFullscreenController
    implements Controller<AssetFullscreenController, AssetFullscreenController.UI> {

  protected static final String TAG = "ci.AssetFullscreenController";

  /** User interface used by {@link AssetFullscreenController}. */
  public static interface UI extends Controller.UI<AssetFullscreenController> {
    void showBitmap(Bitmap bitmap);

    void showBitmap(
        Bitmap bitmap, float initialScaleX, float initialScaleY, float pivotX, float pivotY);

    void showPanorama(PanoAssetData data, PanoramaImage image);

    void showBrowser(Uri uri);

    void showShare(ShareData shareData);

    void setMicroscopeManager(MicroscopeImageViewManager manager);
  }

  /** Handler implementation that loads the corresponding data. */
  private class AssetDataLoader implements AssetData.Handler {
    @Override
    public boolean handleVideo(VideoAssetData data) {
      // Binding a UI for a video asset therefore throws out of bindUI.
      throw new UnsupportedOperationException("AssetFullscreenController does not currently "
          + "handle video");
    }

    @Override
    public boolean handlePano(final PanoAssetData data) {
      // The panorama is looked up by the exhibit id and hash together with the asset's street view
      // data.
      ListenableFuture<PanoramaImage> futureImage = backgroundService.getPanorama(
          data.getResourceKey().getExhibitId(),
          data.getResourceKey().getExhibitHash(),
          data.getStreetView());
      Futures.addCallback(futureImage, new FutureCallback<PanoramaImage>() {
        @Override
        public void onSuccess(PanoramaImage result) {
          // The UI may have been unbound while the fetch was running; in that case the loaded
          // panorama is dropped.
          if (ui != null) {
            ui.showPanorama(data, result);
          }
        }

        @Override public void onFailure(Throwable e) {
          Log.w(TAG, "Error in loading the panorama image", e);
        }
      }, new HandlerExecutor());
      return true;
    }

    @Override
    public boolean handleMicroscopeZoom(MicroscopeZoomAssetData data) {
      // Created only on the first bind and reused afterwards, so the zoom position carries over
      // between unbind and rebind.
      if (microscopeManager == null) {
        microscopeManager = new MicroscopeImageViewManager(
            data, backgroundService, CulturalBitmapFactory.INSTANCE, mainThreadExecutor);
      }
      ui.setMicroscopeManager(microscopeManager);
      // initialMicroscopeState is not cleared after use, so it is applied again on each later bind
      // as well.
      if (initialMicroscopeState != null) {
        microscopeManager.restoreState(initialMicroscopeState);
      }
      return true;
    }
  }

  /**
   * Null while no UI is bound; share and reportStreetviewProblem dereference it without checking.
   */
  private UI ui;

  private final AssetData assetData;
  private final ShareData shareData;
  private final int position;
  private final BackgroundServiceProxy backgroundService;
  private final AssetDataLoader assetDataLoader;
  private MicroscopeImageViewManager microscopeManager;
  private final Executor mainThreadExecutor;
  /**
   * Set by restoreState; stays null when nothing was saved or the bytes failed to parse.
   */
  private cultural.MicroscopeZoom initialMicroscopeState;

  public AssetFullscreenController(
      AssetData assetData, ShareData shareData, int position,
      BackgroundServiceProxy backgroundService, Executor mainThreadExecutor) {
    this.assetData = Preconditions.checkNotNull(assetData);
    this.shareData = Preconditions.checkNotNull(shareData);
    this.position = position;
    this.backgroundService = Preconditions.checkNotNull(backgroundService);
    this.assetDataLoader = new AssetDataLoader();
    this.mainThreadExecutor = Preconditions.checkNotNull(mainThreadExecutor);
  }

  @Override
  public void bindUI(UI ui) {
    this.ui = Preconditions.checkNotNull(ui);
    // Loading starts again on every bind, so each rebind of a pano asset issues a new panorama
    // request.
    assetData.handle(assetDataLoader);
  }

  @Override
  public void unbindUI() {
    this.ui = null;
  }

  public AssetData getAssetData() {
    return assetData;
  }

  public int getPosition() {
    return position;
  }

  public void reportStreetviewProblem(double yaw, double pitch) {
    // The cast to PanoData should never fail (report problem should only be possible
    // when viewing panoramas).
    PanoAssetData panoData = (PanoAssetData) assetData;
    // The report URI is built from the pano id, the view yaw and pitch, the panorama's horizontal
    // field of view and the default locale string, such as "en_US".
    Uri url = StreetviewUriBuilder.forReportPanoIssue(
        panoData.getStreetView().getPanoId(),
        yaw,
        pitch,
        panoData.getStreetView().getHorizontalFovDegrees(),
        Locale.getDefault().toString());
    ui.showBrowser(url);
  }

  public boolean isSharingPossible() {
    return shareData.isSharingPossible();
  }

  public boolean isReportProblemPossible() {
    return assetData instanceof PanoAssetData;
  }

  public void share() {
    ui.showShare(shareData);
  }

  public void saveState(Bundle outState) {
    if (microscopeManager != null) {
      cultural.MicroscopeZoom zoom = microscopeManager.getCurrentState();
      // Nothing is written when there is no manager or it has no current zoom.
      if (zoom != null) {
        outState.putByteArray("ci.AssetFullscreenController-microscope", zoom.toByteArray());
      }
    }
  }

  public void restoreState(Bundle savedInstanceState) {
    // A missing key leaves any earlier restored state as it was. savedInstanceState must be
    // non-null, because it is dereferenced without a check.
    if (savedInstanceState.containsKey("ci.AssetFullscreenController-microscope")) {
      try {
        initialMicroscopeState = new cultural.MicroscopeZoom().parseFrom(
            savedInstanceState.getByteArray("ci.AssetFullscreenController-microscope"));
      } catch (InvalidProtocolBufferMicroException e) {
        // On a parse failure the error is only logged, and the screen opens without a restored
        // zoom.
        Log.e(TAG, "Unable to restore state", e);
      }
    }
  }
}
