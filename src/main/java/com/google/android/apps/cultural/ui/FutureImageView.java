/*
 * Frame that shows one of three views, loading, loaded image or broken placeholder, as a
 * ListenableFuture of Bitmap completes. All views are inflated up front from layout attributes,
 * and after that only their visibility changes. Each setBitmap call cancels the previous future,
 * increments a request counter and registers a callback through a HandlerExecutor. A callback
 * whose captured id no longer matches the counter does nothing, so only the latest request updates
 * the view. On success the bitmap can be placed with a zoom matrix computed from the requested
 * center and scale.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.concurrent.HandlerExecutor;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

/**
 * Custom view that is initially blank, and loads an image asynchronously from a
 * ListenableFuture.
 */
public class FutureImageView extends FrameLayout {

  private static final boolean DEBUG = false;

  private static final String TAG = "ci.FutureImageView";

  /**
   * Passed to the zoom matrix computation; false unless the crop attribute is set.
   */
  private final boolean crop;
  private ListenableFuture<Bitmap> currentFutureBitmap;
  /**
   * Incremented on each setBitmap; callbacks compare their captured value against it to see
   * whether they have been superseded.
   */
  private int bitmapRequestId;
  private View loadingView;
  private View imageLoadedView;
  private View brokenView;

  public FutureImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FutureImageView(Context context) {
    this(context, null);
  }

  public FutureImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Get attributes
    int imageLayoutRes;
    int brokenLayoutRes;
    int loadingLayoutRes;
    TypedArray a = context.getTheme()
        .obtainStyledAttributes(attrs, R.styleable.FutureImageView, 0, 0);
    try {
      imageLayoutRes = a.getResourceId(R.styleable.FutureImageView_image, 0);
      brokenLayoutRes = a.getResourceId(R.styleable.FutureImageView_broken, 0);
      loadingLayoutRes = a.getResourceId(R.styleable.FutureImageView_loadingView, 0);
      crop = a.getBoolean(R.styleable.FutureImageView_crop, false);
    } finally {
      a.recycle();
    }

    // The image and broken layouts are required; the loading layout is optional, so loadingView
    // can be null, which is why visibility changes go through maybeSetLoadingViewVisibility.
    Preconditions.checkState(imageLayoutRes != 0);
    Preconditions.checkState(brokenLayoutRes != 0);

    // Create all views at once
    LayoutInflater.from(context).inflate(imageLayoutRes, this, false);
    // Inflating with attachToRoot false returns the layout's own root, which is then added and
    // kept as the reference.
    imageLoadedView = LayoutInflater.from(context).inflate(imageLayoutRes, this, false);
    addView(imageLoadedView);
    brokenView = LayoutInflater.from(context).inflate(brokenLayoutRes, this, false);
    addView(brokenView);
    if (loadingLayoutRes != 0) {
      loadingView = LayoutInflater.from(context).inflate(loadingLayoutRes, this, false);
      addView(loadingView);
    }

    // Set initial visibility
    imageLoadedView.setVisibility(GONE);
    brokenView.setVisibility(GONE);
    maybeSetLoadingViewVisibility(VISIBLE);
  }

  /**
   * Shows a result view and hides the loading view; the other result view keeps its visibility,
   * and setBitmap resets it before the next request.
   */
  private void update(View view) {
    view.setVisibility(VISIBLE);
    maybeSetLoadingViewVisibility(GONE);
  }

  private void maybeSetLoadingViewVisibility(int visibility) {
    if (loadingView != null) {
      loadingView.setVisibility(visibility);
    }
  }

  public interface MatrixHelper {
    public Matrix getZoomMatrix(
        Bitmap bitmap,
        float x,
        float y,
        float zoom,
        float targetZoom,
        float targetWidth,
        float targetHeight,
        boolean crop);
  }

  /**
   * Asynchronously load the specified image.
   */
  public void setBitmap(ListenableFuture<Bitmap> futureBitmap) {
    // Defaults center the image at (0.5, 0.5) with scale 1 in both directions.
    setBitmap(futureBitmap, 0.5f, 0.5f, 1, 1);
  }

  /**
   * Asynchronously load the specified image and zoom/pan to the desired position.
   */
  public synchronized void setBitmap(final ListenableFuture<Bitmap> futureBitmap,
      final float centerX, final float centerY, final float scaleWidth, final float scaleHeight) {
    // Clear any previous runnables and reset the visibility states.
    if (currentFutureBitmap != null) {
      // Cancelling makes the old callback fail with CancellationException, which onFailure
      // ignores. The views are reset only when a request is replaced, because the constructor
      // already set the initial state.
      currentFutureBitmap.cancel(true);
      imageLoadedView.setVisibility(GONE);
      brokenView.setVisibility(GONE);
      maybeSetLoadingViewVisibility(VISIBLE);
    }
    currentFutureBitmap = futureBitmap;
    // Captured by the callback so it can tell whether a later call has replaced this request.
    final int requestId = ++bitmapRequestId;

    Futures.addCallback(futureBitmap, new FutureCallback<Bitmap>() {
      @Override
      public void onFailure(Throwable t) {
        if (requestId != bitmapRequestId) {
          return;
        }
        // A cancellation only means the request was superseded, so it leaves the view as it is.
        // Any other failure is logged and shows the broken view.
        if (!(t instanceof CancellationException)) {
          Log.w(TAG, "Unable to load image", t);
          update(brokenView);
        }
      }

      @Override
      public void onSuccess(Bitmap result) {
        if (requestId != bitmapRequestId) {
          return;
        }
        ImageView imageView = ((ImageView) imageLoadedView.findViewById(R.id.image));
        // Only zoom once the view has a size.
        if (scaleWidth > 0 && scaleHeight > 0 && getWidth() > 0 && getHeight() > 0) {
          ZoomableImageHelper helper = new ZoomableImageHelper();
          imageView.setImageMatrix(
              helper.getZoomMatrix(result, centerX, centerY, scaleWidth, scaleHeight, getWidth(),
                  getHeight(), crop));
          // setImageMatrix only takes effect with the MATRIX scale type.
          imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        imageView.setImageBitmap(result);
        update(imageLoadedView);
      }
    }, new HandlerExecutor());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Clears the shown bitmap with a transparent color resource and drops the future reference
    // without cancelling it; the request counter is left unchanged.
    ImageView imageView = ((ImageView) imageLoadedView.findViewById(R.id.image));
    imageView.setImageResource(android.R.color.transparent);
    currentFutureBitmap = null;
  }
}
