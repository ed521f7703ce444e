package com.google.android.apps.cultural.content;

/**
 * An {@link AssetData.Handler} that computes a value from an asset. Subclasses handle the kinds
 * they know, and set the value; other kinds give null.
 */
public abstract class AssetDataGetter<T> implements AssetData.Handler {

  private T value;

  /** Returns the value computed for the asset, or null when its kind is not handled. */
  public T get(AssetData assetData) {
    value = null;
    assetData.handle(this);
    return value;
  }

  protected void setValue(T value) {
    this.value = value;
  }

  @Override
  public boolean handleVideo(VideoAssetData data) {
    return false;
  }

  @Override
  public boolean handlePano(PanoAssetData data) {
    return false;
  }

  @Override
  public boolean handleMicroscopeZoom(MicroscopeZoomAssetData data) {
    return false;
  }
}
