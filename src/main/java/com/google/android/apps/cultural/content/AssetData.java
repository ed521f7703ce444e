package com.google.android.apps.cultural.content;

import android.os.Parcelable;

/**
 * The data of one asset that the app can show: a microscope zoom image, a panorama or a video.
 * Callers tell the kinds apart through a {@link Handler}.
 */
public interface AssetData extends Parcelable {

  /** Handles each kind of asset; returns whether it handled the one it was given. */
  interface Handler {
    boolean handleVideo(VideoAssetData data);

    boolean handlePano(PanoAssetData data);

    boolean handleMicroscopeZoom(MicroscopeZoomAssetData data);
  }

  /** The exhibit, exhibit hash and asset that identify the asset. */
  ResourceKey getResourceKey();

  /** Calls the handler's method for this kind of asset and returns its result. */
  boolean handle(Handler handler);
}
