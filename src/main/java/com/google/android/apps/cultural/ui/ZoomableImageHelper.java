package com.google.android.apps.cultural.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.common.base.Preconditions;

/**
 * Helper class for {@link FutureImageView} classes that allows zooming and scrolling with form
 * preservation.
 */
public class ZoomableImageHelper implements FutureImageView.MatrixHelper {

  private static final String TAG = "ci.ZoomableImageHelper";

  // Maximum zoom factor.
  static final float MAX_SCALE = 5.0f;

  // Dimensions of the attached View.
  private float viewW;
  private float viewH;

  // The actual rectangle of the image or photo - not the available view area.
  private RectF drawRect;

  // The currently displayed area of the source image.
  private final RectF mappedRect = new RectF();

  // The visible area of the attached drawable. The full source image
  // will be displayed in this area at 1x. This allows "pre-cropping".
  private RectF viewport;

  /**
   * Notifies the {@link ZoomableImageHelper} of the dimensions of the {@link FutureImageView} it
   * is attached to.
   */
  public void setDimensions(float viewW, float viewH) {
    ExtraPreconditions.checkMainThread();
    this.viewW = viewW;
    this.viewH = viewH;
  }

  /**
   * Notifies the {@link ZoomableImageHelper} of the dimensions of the full drawable.
   */
  public void setDrawableRect(RectF drawRect) {
    ExtraPreconditions.checkMainThread();
    this.drawRect = drawRect;
  }

  /**
   * Notifies the {@link ZoomableImageHelper} of the rectangle that should be displayed at 1x.
   * By default, this will be set to the full dimensions. When dealing with image crops (in which
   * certain bounds are already set at 1x), this is the rectangle that will be set to match the
   * view.
   */
  public void setViewportRect(RectF viewport) {
    ExtraPreconditions.checkMainThread();
    this.viewport = viewport;
  }

  /**
   * Sets up the {@link ZoomableImageHelper} to fill the {@link FutureImageView}.
   */
  public Matrix getInitMatrix() {
    Log.i(TAG, "#getInitMatrix(RectF)");
    ExtraPreconditions.checkMainThread();
    Matrix m = new Matrix();
    // Fit the whole viewport inside the view without cropping, never beyond MAX_SCALE. A 1000x500
    // view with a 400x400 viewport gives min(2.5, 1.25) = 1.25.
    float scale = Math.min(viewW / viewport.width(), viewH / viewport.height());
    if (scale > MAX_SCALE) {
      scale = MAX_SCALE;
    }
    m.postScale(scale, scale);

    // Center based on the viewport.
    float dx = getTranslationToCenter(scale, viewW, viewport.centerX());
    float dy = getTranslationToCenter(scale, viewH, viewport.centerY());
    m.postTranslate(dx, dy);

    // mappedRect must reflect m before adjustScroll reads it; adjustScroll may then re-center an
    // axis where the full drawable is smaller than the view.
    m.mapRect(mappedRect, drawRect);
    adjustScroll(m);
    return m;
  }

  /**
   * Equals viewDimension / 2 - centerPoint * scale, so centerPoint lands in the middle of the view
   * after scaling. View 1000, scale 2 and center 100 give 500 - 200 = 300.
   */
  private float getTranslationToCenter(float scale, float viewDimension, float centerPoint) {
    return -(centerPoint - viewDimension / scale / 2) * scale;
  }

  /**
   * Returns a {@link Matrix} that has been translated and
   * zoomed according to the other passed variables. Also calculates the new rectangle that this
   * image will be draw in. Out of bound coordinates are handled inside the view port.
   */
  public Matrix handleScale(Matrix m, float x, float y, float scale) {
    ExtraPreconditions.checkMainThread();

    // Keep one side the same as the long side of the view.
    if (mappedRect.width() * scale < viewW && mappedRect.height() * scale < viewH) {
      scale = Math.min(viewW / mappedRect.width(), viewH / mappedRect.height());
    }

    // Keep it within the maximum zoom factor according to the original dimensions of the image.
    if (mappedRect.width() * scale > drawRect.width() * MAX_SCALE) {
      scale = drawRect.width() * MAX_SCALE / mappedRect.width();
    }

    // Scale about (x, y) so the point under the gesture focus stays in place.
    m.postTranslate(-x, -y);
    m.postScale(scale, scale);
    m.postTranslate(x, y);

    m.mapRect(mappedRect, drawRect);
    adjustScroll(m);
    return m;
  }

  /**
   * True only above twice the bitmap's size on both axes; double tap uses this to choose between
   * zooming out and zooming in.
   */
  public boolean isZoomedIn() {
    // Lenient zoom in check.
    return mappedRect.width() > drawRect.width() * 2 && mappedRect.height() > drawRect.height() * 2;
  }

  public Matrix resetZoom(Matrix m, float x, float y) {
    // Factor that fits the whole drawable in the view, which can differ from getInitMatrix when a
    // viewport crops the image.
    float scale = Math.min(viewW / mappedRect.width(), viewH / mappedRect.height());

    m.postTranslate(-x, -y);
    m.postScale(scale, scale);
    m.postTranslate(x, y);

    m.mapRect(mappedRect, drawRect);
    adjustScroll(m);
    return m;
  }

  /**
   * Per axis, an image smaller than the view is centered; otherwise any gap at an edge is closed.
   * When the side is at least the view size, at most one edge check can hold, so no remap is
   * needed between them. View width 1000, mapped width 600 at left 50: shift by 200 - 50 = 150.
   */
  private void adjustScroll(Matrix m) {
    if (mappedRect.width() < viewW) {
      m.postTranslate((viewW - mappedRect.width()) / 2 - mappedRect.left, 0);
    } else {
      if (mappedRect.left > 0) {
        m.postTranslate(-mappedRect.left, 0);
      }
      if (mappedRect.right < viewW) {
        m.postTranslate(viewW - mappedRect.right, 0);
      }
    }
    if (mappedRect.height() < viewH) {
      m.postTranslate(0, (this.viewH - mappedRect.height()) / 2 - mappedRect.top);
    } else {
      if (mappedRect.top > 0) {
        m.postTranslate(0, -mappedRect.top);
      }
      if (mappedRect.bottom < viewH) {
        m.postTranslate(0, viewH - mappedRect.bottom);
      }
    }
    // Keeps mappedRect in step with m; every later call reads it as the current state.
    m.mapRect(mappedRect, drawRect);
  }

  /** Scrolls the given matrix by the given distances, keeping the image within the view.
   */
  public void handleScroll(Matrix m, float distanceX, float distanceY) {
    ExtraPreconditions.checkMainThread();

    // If zoomed out enough that the picture is "fully in view" in both directions, don't scroll.
    if (mappedRect.width() <= viewW && mappedRect.height() <= viewH) {
      return;
    }

    // Distances are subtracted, so a positive distance moves the image left or up.
    m.postTranslate(-distanceX, -distanceY);

    m.mapRect(mappedRect, drawRect);
    adjustScroll(m);
  }

  /**
   * Returns the live field, not a copy; changes to it alter the helper's state.
   */
  RectF getMappedRect() {
    return mappedRect;
  }

  @Override
  public Matrix getZoomMatrix(Bitmap bitmap, float focusPointX, float focusPointY, float zoomX,
      float zoomY, float desiredWidth, float desiredHeight, boolean createCrop) {
    Preconditions.checkArgument(desiredWidth > 0,
        "Desired width should be more than 0. is: " + desiredWidth);
    Preconditions.checkArgument(desiredHeight > 0,
        "Desired height should be more than 0. is: " + desiredHeight);

    // Overwrites all helper state; dimensions and drawable rect must be set before getInitMatrix
    // reads them.
    setDimensions(desiredWidth, desiredHeight);
    setDrawableRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    if (createCrop) {
      setViewportRect(
          getCroppedViewportRect(bitmap, focusPointX, focusPointY, zoomX, zoomY, desiredWidth,
              desiredHeight));
    } else {
      setViewportRect(getScaledViewportRect(bitmap, focusPointX, focusPointY, zoomX, zoomY));
    }

    return getInitMatrix();
  }

  RectF getCroppedViewportRect(Bitmap bitmap, float focusPointX, float focusPointY, float zoomX,
      float zoomY, float desiredWidth, float desiredHeight) {
    // Largest fraction of the bitmap that can be centered on the focus without crossing an edge:
    // focus 0.3 gives min(0.3, 0.7) * 2 = 0.6. Zoom is also capped at the whole bitmap.
    double maxZoomX = Math.min(focusPointX, 1.0 - focusPointX) * 2;
    double maxZoomY = Math.min(focusPointY, 1.0 - focusPointY) * 2;
    zoomX = (float) Math.min(Math.min(1, zoomX), maxZoomX);
    zoomY = (float) Math.min(Math.min(1, zoomY), maxZoomY);

    // Compares the desired aspect ratio with the crop's pixel ratio and shrinks the wider side, so
    // the crop only gets smaller. A 2000x1000 bitmap at zoom 0.5 gives a 1000x500 crop; for a
    // 300x300 target zoomX becomes 0.25, giving 500x500.
    if (desiredWidth / desiredHeight < bitmap.getWidth() * zoomX
        / (bitmap.getHeight() * zoomY)) {
      // Reduce to match desired aspect ratio.
      zoomX = desiredWidth * zoomY * bitmap.getHeight() / (bitmap.getWidth() * desiredHeight);
    } else {
      // Reduce to match desired aspect ratio.
      zoomY = desiredHeight * zoomX * bitmap.getWidth() / (bitmap.getHeight() * desiredWidth);
    }

    // Calculate the area to zoom in to in pixels.
    float absoluteZoomHalfWidth = bitmap.getWidth() * zoomX / 2;
    float absoluteZoomHalfHeight = bitmap.getHeight() * zoomY / 2;

    return createRectFFromBitmap(
        bitmap, focusPointX, focusPointY, absoluteZoomHalfWidth, absoluteZoomHalfHeight);
  }

  public RectF getScaledViewportRect(Bitmap bitmap, float focusPointX, float focusPointY,
      float zoomX, float zoomY) {
    // Here both zoom factors shrink by one multiplier, keeping their ratio, and the multiplier
    // never exceeds 1. Focus (0.2, 0.5) with zoom 0.8 gives min(0.4 / 0.8, 1.0 / 0.8) = 0.5, so
    // zoom 0.4 on both axes.
    double maxZoomX = Math.min(focusPointX, 1.0 - focusPointX) * 2;
    double maxZoomY = Math.min(focusPointY, 1.0 - focusPointY) * 2;
    // Shrink both zoom sides equally so the area stays inside the bitmap.
    float zoomMultiplier = (float) Math.min(1.0, Math.min(maxZoomX / zoomX, maxZoomY / zoomY));

    // Calculate the area to zoom in to in pixels.
    float absoluteZoomHalfWidth = bitmap.getWidth() * zoomX * zoomMultiplier / 2;
    float absoluteZoomHalfHeight = bitmap.getHeight() * zoomY * zoomMultiplier / 2;

    return createRectFFromBitmap(
        bitmap, focusPointX, focusPointY, absoluteZoomHalfWidth, absoluteZoomHalfHeight);
  }

  /**
   * Focus points are fractions of the bitmap size; the result is a pixel rectangle centered on the
   * focus, extending by the half sizes each way.
   */
  private RectF createRectFFromBitmap(Bitmap bitmap, float focusPointX, float focusPointY,
      float zoomHalfWidth, float zoomHalfHeight) {
    float absoluteFocusPointX = bitmap.getWidth() * focusPointX;
    float absoluteFocusPointY = bitmap.getHeight() * focusPointY;

    float zoomHalfLeft = absoluteFocusPointX - zoomHalfWidth;
    float zoomHalfTop = absoluteFocusPointY - zoomHalfHeight;
    float zoomHalfRight = absoluteFocusPointX + zoomHalfWidth;
    float zoomHalfBottom = absoluteFocusPointY + zoomHalfHeight;

    return new RectF(zoomHalfLeft, zoomHalfTop, zoomHalfRight, zoomHalfBottom);
  }
}
