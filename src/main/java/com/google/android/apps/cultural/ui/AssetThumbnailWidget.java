/*
 * List thumbnail view that inflates asset_thumbnail into itself, shows a future bitmap in its
 * image view and marks selection by setting or clearing the parent frame's background. The
 * selection drawable is resolved once from the theme attribute backgroundActivatedItem. No
 * separate selected flag is stored: isWidgetSelected reads the state back by comparing the current
 * background with that drawable.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.apps.cultural.R;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Asset-view for asset-thumbnails in list
 */
public class AssetThumbnailWidget extends FrameLayout {
  private static final String TAG = "ci.AssetThumbnailWidget";
  private AssetThumbNailViewHolder assetThumbnailViewHolder;
  private Drawable activatedBackground;

  /**
   * Caches the two child views found once after inflation, so the setters need no repeated
   * lookups.
   */
  private static class AssetThumbNailViewHolder {
    private final FrameLayout parent;
    private final FutureImageView image;

    public AssetThumbNailViewHolder(View v) {
      parent = (FrameLayout) v.findViewById(R.id.asset_thumbnail_parent);
      image = (FutureImageView) v.findViewById(R.id.asset_thumbnail_image_future);
    }
  }

  public AssetThumbnailWidget(Context context) {
    this(context, null);
  }

  public AssetThumbnailWidget(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public AssetThumbnailWidget(Context context, AttributeSet attributeSet, int defaultStyle) {
    super(context, attributeSet, defaultStyle);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.asset_thumbnail, this, true);
    TypedArray styleAttributes = context.obtainStyledAttributes(attributeSet,
        R.styleable.AssetThumbnailWidget);

    // Resolves the single theme attribute; index 0 refers to the only entry of the array, and the
    // TypedArray is recycled right after the drawable is taken.
    TypedArray themeAttributes = context.getTheme()
        .obtainStyledAttributes(new int[]{R.attr.backgroundActivatedItem});
    activatedBackground = themeAttributes.getDrawable(0);
    themeAttributes.recycle();

    styleAttributes.recycle();

    // Must follow the inflate call, because the holder finds its views among the children just
    // added to this widget.
    assetThumbnailViewHolder = new AssetThumbNailViewHolder(this);
  }

  public void setImageBitmap(ListenableFuture<Bitmap> bitmap) {
    assetThumbnailViewHolder.image.setBitmap(bitmap);
  }

  public void setWidgetSelected(boolean isChecked) {
    if (isChecked) {
      assetThumbnailViewHolder.parent.setBackgroundDrawable(activatedBackground);
    } else {
      assetThumbnailViewHolder.parent.setBackgroundDrawable(null);
    }
  }

  public boolean isWidgetSelected() {
    // Drawable does not override equals, so this is an identity check: it is true only while the
    // exact drawable instance set by setWidgetSelected(true) is the background.
    return activatedBackground.equals(assetThumbnailViewHolder.parent.getBackground());
  }
}
