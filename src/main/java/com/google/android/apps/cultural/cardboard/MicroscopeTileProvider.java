/*
 * Supplies tiles for a microscope zoom asset by delegating the tile-info and tile requests to the
 * background service proxy. For a secured asset, the constructor starts an asynchronous token
 * request, and its callback records the outcome in tokenRef. getTile reads tokenRef and, depending
 * on what it holds, passes the token along or fails fast.
 */
package com.google.android.apps.cultural.cardboard;

import android.graphics.Bitmap;

import com.google.android.apps.cultural.common.TokenUnavailableException;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

import java.util.concurrent.atomic.AtomicReference;

/** {@link TileProvider} for microscope zoom assets. */
public class MicroscopeTileProvider implements TileProvider {
  private final BackgroundServiceProxy backgroundServiceProxy;
  private final CulturalBitmapFactory bitmapFactory;
  private final MicroscopeZoomAssetData asset;

  /** Pixel Tile token. Used for secured Microscope assets. */
  private final ListenableFuture<String> futureToken;

  /**
   * Stays null while the token request is pending. The single callback then sets it to the token,
   * or to absent if the request failed.
   */
  private final AtomicReference<Optional<String>> tokenRef = new AtomicReference<>();

  public MicroscopeTileProvider(BackgroundServiceProxy backgroundServiceProxy,
      CulturalBitmapFactory bitmapFactory, MicroscopeZoomAssetData asset) {
    this.backgroundServiceProxy = backgroundServiceProxy;
    this.bitmapFactory = bitmapFactory;
    this.asset = asset;
    // Only secured assets request a token. Until that request finishes, every getTile call fails
    // with TokenUnavailableException.
    if (asset.isSecured()) {
      ResourceKey key = asset.getResourceKey();
      futureToken = backgroundServiceProxy.getMicroscopeToken(key.getExhibitId(),
          key.getExhibitHash(), key.getAssetId());
      Futures.addCallback(futureToken, new FutureCallback<String>() {
        @Override
        public void onSuccess(String result) {
          tokenRef.set(Optional.of(result));
        }

        @Override
        public void onFailure(Throwable t) {
          tokenRef.set(Optional.<String>absent());
        }
      });
    } else {
      // getTile checks asset.isSecured() and never reads futureToken, so null is fine here.
      futureToken = null;
    }
  }

  @Override
  public ListenableFuture<cultural.mobile.TileInfo> getTileInfo() {
    return backgroundServiceProxy.getImagePyramid(asset);
  }

  @Override
  public ListenableFuture<Bitmap> getTile(int x, int y, int z) {
    // There are three cases. An unsecured asset passes an empty token. A secured asset whose token
    // is still pending gets an already-failed future. A secured asset whose request has finished
    // passes the token, or null if the request failed. tokenRef is set only once from null, so the
    // second get() sees the same non-null value.
    return asset.isSecured()
        ? tokenRef.get() == null
            ? Futures.<Bitmap>immediateFailedFuture(
                new TokenUnavailableException("Token not available yet"))
            : backgroundServiceProxy.getMicroscopeTile(
                bitmapFactory, asset, x, y, z, tokenRef.get().orNull())
        : backgroundServiceProxy.getMicroscopeTile(bitmapFactory, asset, x, y, z, "");
  }

  @Override
  public boolean equals(Object obj) {

    boolean equal = false;

    // equals and hashCode both use only the asset's resource key. Two providers for the same key
    // therefore compare equal.
    if (obj instanceof MicroscopeTileProvider) {
      MicroscopeZoomAssetData assetData = ((MicroscopeTileProvider) obj).asset;
      equal = asset.getResourceKey().equals(assetData.getResourceKey());
    }

    return equal;
  }

  @Override
  public int hashCode() {
    return asset.getResourceKey().hashCode();
  }
}
