/*
 * An ImageView locked to matrix scaling that turns pinch, drag and double-tap gestures into
 * changes of its image matrix. Touch events go to a GestureDetector for scrolls and taps and a
 * ScaleGestureDetector for pinches. Each gesture copies the current matrix, has the shared
 * ZoomableImageHelper transform it and pull the image back inside the view, then installs it. The
 * image setters and size changes give the helper the drawable bounds, viewport and view size, then
 * reset to the helper's initial fit. The helper keeps the last mapped rectangle between calls, so
 * it is only accurate while the matrix changes through it.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.google.common.base.Preconditions;

/**
 * An {@link ImageView} that supports zooming with form preservation.
 *
 * Features:
 * <ul>
 * <li>Supports pinch zoom
 * <li>Supports scrolling
 * <li>Supports double tap zoom
 * </ul>
 */
public class ZoomableImageView extends ImageView {

  private static final String TAG = "ci.ZoomableImageView";

  private static final float DEFAULT_ZOOM_FACTOR = 2.0f;

  private final ZoomableImageHelper zoomableImageHelper;

  private final GestureDetector gestureDetector;

  private final ScaleGestureDetector scaleGestureDetector;

  public ZoomableImageView(Context context) {
    this(context, null);
  }

  public ZoomableImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // ImageView only applies setImageMatrix in MATRIX mode, and every gesture here works through
    // that matrix.
    super.setScaleType(ScaleType.MATRIX);
    gestureDetector =
        new GestureDetector(
            context,
            new GestureDetector.SimpleOnGestureListener() {
              private boolean eventLogged = false;

              @Override
              public boolean onScroll(
                  MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!eventLogged) {
                  eventLogged = true;
                }
                // The distances are measured from the previous scroll event, so the helper adds
                // only the new movement to the current matrix.
                handleScroll(distanceX, distanceY);
                return true;
              }

              @Override
              public boolean onDoubleTap(MotionEvent e) {
                // Both mapped sides must be over twice the drawable's intrinsic size, so a double
                // tap switches between a 2x step around the tap and a refit.
                if (zoomableImageHelper.isZoomedIn()) {
                  zoomOut(e.getX(), e.getY());
                } else {
                  handleScale(e.getX(), e.getY(), DEFAULT_ZOOM_FACTOR);
                }
                return true;
              }

              @Override
              public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
              }
            });
    scaleGestureDetector =
        new ScaleGestureDetector(
            context,
            new ScaleGestureDetector.OnScaleGestureListener() {

              @Override
              public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous onScale call, so applying it to the
                // current matrix builds up the pinch; the helper caps the size at MAX_SCALE times
                // the drawable.
                handleScale(
                    detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                return true;
              }

              @Override
              public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false here would make the detector drop the gesture, and onScale would
                // never run.
                return true;
              }

              @Override
              public void onScaleEnd(ScaleGestureDetector detector) {}
            });

    // The ImageView constructor may call setImageDrawable before this line runs, which is why
    // setViewToFullDrawable checks for null.
    zoomableImageHelper = new ZoomableImageHelper();
    setViewToFullDrawable();
  }

  /**
   * The focus point and zoom values are fractions of the bitmap size, and they set which part of
   * the bitmap fills the view at 1x.
   */
  public void setImageBitmap(Bitmap bm, float focusPointX, float focusPointY, float zoomX, float zoomY) {
    zoomableImageHelper.setViewportRect(
        zoomableImageHelper.getScaledViewportRect(bm, focusPointX, focusPointY, zoomX, zoomY));
    zoomableImageHelper.setDrawableRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()));

    setImageMatrix(zoomableImageHelper.getInitMatrix());
    // Calls the superclass so the overridden setImageDrawable does not reset the viewport to the
    // full drawable.
    super.setImageDrawable(new BitmapDrawable(getResources(), bm));
    updateHelperMatrix();
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    Log.i(TAG, "#setImageBitmap()");
    super.setImageBitmap(bm);
    // Runs after super so getDrawable returns the new drawable.
    setViewToFullDrawable();
    updateHelperMatrix();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    Log.i(TAG, "#setImageDrawable()");
    super.setImageDrawable(drawable);
    setViewToFullDrawable();
    updateHelperMatrix();
  }

  @Override
  public void setImageResource(int resId) {
    Log.i(TAG, "#setImageResource()");
    super.setImageResource(resId);
    setViewToFullDrawable();
    updateHelperMatrix();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.i(TAG, "#onSizeChanged()");
    super.onSizeChanged(w, h, oldw, oldh);
    updateHelperViewDimensions();
  }

  private void updateHelperViewDimensions() {
    Log.i(TAG, "#updateHelperViewDimensions()");
    zoomableImageHelper.setDimensions(getWidth(), getHeight());
    updateHelperMatrix();
  }

  private void setViewToFullDrawable() {
    if (zoomableImageHelper != null && getDrawable() != null) {
      RectF fullViewRect =
          new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
      zoomableImageHelper.setDrawableRect(fullViewRect);
      // A separate copy, because the helper keeps the references it is given.
      zoomableImageHelper.setViewportRect(new RectF(fullViewRect));
    }
  }

  private void updateHelperMatrix() {
    Log.i(TAG, "#updateHelperMatrix");
    // Before layout the width is 0, and getInitMatrix would compute a scale of 0.
    if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
      setImageMatrix(zoomableImageHelper.getInitMatrix());
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    scaleGestureDetector.onTouchEvent(event);
    // Always returning true keeps the view receiving the rest of the gesture after the first down
    // event.
    return true;
  }

  @Override
  public void setScaleType(ScaleType scaleType) {
    Preconditions.checkArgument(scaleType == ScaleType.MATRIX);
    super.setScaleType(scaleType);
  }

  private void zoomOut(float x, float y) {
    // The work is done on a copy, which is then handed back through setImageMatrix so the view
    // applies it.
    Matrix m = new Matrix(getImageMatrix());
    zoomableImageHelper.resetZoom(m, x, y);
    setImageMatrix(m);
    invalidate();
  }

  private void handleScale(float x, float y, float scale) {
    Matrix m = new Matrix(getImageMatrix());
    zoomableImageHelper.handleScale(m, x, y, scale);
    setImageMatrix(m);
    invalidate();
  }

  private void handleScroll(float distanceX, float distanceY) {
    Matrix m = new Matrix(getImageMatrix());
    zoomableImageHelper.handleScroll(m, distanceX, distanceY);
    setImageMatrix(m);
  }
}
