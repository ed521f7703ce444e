/*
 * Displays microscope image tiles supplied by a MicroscopeImageViewManager, which drives this view
 * through its UI callbacks. The manager must be attached with setManager before the first draw or
 * size change, because both call into it. Touch events go to a gesture detector and a scale
 * detector, which turn them into scroll and zoom calls on the manager. The manager replies by
 * pushing a tile collection and a view matrix and asking for a redraw. onDraw maps each tile
 * through its own matrix and then the view matrix. animateTransition animates the manager's state
 * toward a target zoom.
 */
package com.google.android.apps.cultural.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.apps.cultural.ui.controller.MicroscopeImageViewManager;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.Views;
import com.google.common.base.Preconditions;
import com.google.protos.micro.cultural;

import java.util.Collection;
import java.util.Collections;

/**
 * A View to display microscope tiles.
 * 
 * <p>The View receives its content from the {@link MicroscopeImageViewManager} set using
 * {@link #setManager(MicroscopeImageViewManager)}.
 * 
 * <p>Gestures are registered and reported to the manager interpreting them.
 *
 */
public class MicroscopeImageView extends View implements MicroscopeImageViewManager.UI {
  private static final String TAG = "ci.MicroscopeImageView";
  private static final boolean DEBUG = false;

  /**
   * Null until setManager is called; onWindowVisibilityChanged is the only member here that checks
   * for this.
   */
  private MicroscopeImageViewManager manager;

  /**
   * Replaced as a whole by displayTiles; starts empty so a draw before the first tiles only paints
   * the background.
   */
  private Collection<MicroscopeImageViewManager.MicroscopeTile> tiles = Collections.emptyList();
  /**
   * Maps view-level content coordinates to screen pixels; every tile matrix is post-concatenated
   * with it in onDraw.
   */
  private Matrix viewMatrix = new Matrix();
  /**
   * Reused scratch matrix so onDraw allocates nothing per tile.
   */
  private final Matrix tileMatrix = new Matrix();
  /**
   * Reused scratch rectangle that receives each tile's crop rect in screen coordinates.
   */
  RectF transformedRect = new RectF();

  /** An optional progress bar View shown when no tile is available. */
  private View progressBar;

  /** The currently active animator when transitioning to/from Microscope. */
  private ObjectAnimator transitionAnimator = null;

  private boolean handleTouchEvents = true;
  private int backgroundColor = Color.BLACK;

  private final OnGestureListener onGestureListener = new OnGestureListener(this);
  private final GestureDetector gestureDetector;
  private final OnScaleGestureListener onScaleGestureListener;
  private final ScaleGestureDetector scaleGestureDetector;

  public MicroscopeImageView(Context context) {
    this(context, null);
  }

  public MicroscopeImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MicroscopeImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.gestureDetector = new GestureDetector(context, onGestureListener);
    this.onScaleGestureListener = new OnScaleGestureListener();
    this.scaleGestureDetector = new ScaleGestureDetector(context, onScaleGestureListener);
  }

  public void setManager(MicroscopeImageViewManager manager) {
    this.manager = Preconditions.checkNotNull(manager);
    onGestureListener.setManager(manager);
    onScaleGestureListener.setManager(manager);
    // Pushes the current size, which is 0x0 if layout has not yet run; onSizeChanged sends the
    // real size later.
    manager.setDimensions(getWidth(), getHeight());
    // Binding comes last so the manager already has its dimensions when it first talks to this UI.
    manager.bindUI(this);
  }

  public void setProgressBar(View progressBar) {
    ExtraPreconditions.checkMainThread();
    this.progressBar = progressBar;
  }

  @Override
  public void setBackgroundColor(int backgroundColor) {
    // Only stores the color for onDraw's drawColor; super is not called, so the View's own
    // background drawable is left unchanged.
    this.backgroundColor = backgroundColor;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Runs before any tile is read, so the manager can update the tiles and matrix for this frame.
    manager.prepareDraw();

    canvas.drawColor(backgroundColor);

    boolean tilesDrawn = false;
    for (MicroscopeImageViewManager.MicroscopeTile tile : tiles) {
      Bitmap bitmap = tile.getBitmap();
      if (bitmap != null) {
        // Tile-local coordinates become content coordinates, then screen coordinates through
        // viewMatrix; set() overwrites the previous tile's values.
        tileMatrix.set(tile.getMatrix());
        tileMatrix.postConcat(viewMatrix);
        if (tile.getCropRect() != null) {
          // The save/restore pair keeps each tile's clip from narrowing the clip of the tiles
          // drawn after it.
          canvas.save();
          // The crop rect goes through the same matrix as the bitmap, so the clip lines up with
          // the drawn pixels; mapRect yields the bounding box of the mapped rect.
          tileMatrix.mapRect(transformedRect, tile.getCropRect());
          canvas.clipRect(transformedRect);
        }
        canvas.drawBitmap(bitmap, tileMatrix, null);
        tilesDrawn = true;
        if (tile.getCropRect() != null) {
          canvas.restore();
        }
      }
    }

    if (progressBar != null) {
      int currentVisibility = progressBar.getVisibility();
      // The progress bar is shown only while no bitmap has been drawn, and its visibility is
      // written only when it changes, not on every frame.
      int newVisibility = Views.booleanToVisibility(!tilesDrawn);
      if (newVisibility != currentVisibility) {
        progressBar.setVisibility(newVisibility);
      }
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.i(TAG, "#onSizeChanged()");
    super.onSizeChanged(w, h, oldw, oldh);
    manager.setDimensions(w, h);
  }

  public void setHandleTouchEvents(boolean handleTouchEvents) {
    this.handleTouchEvents = handleTouchEvents;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!handleTouchEvents) {
      return super.onTouchEvent(event);
    } else {
      // Both detectors see every event, so a pinch and a scroll can be reported from the same
      // stream.
      gestureDetector.onTouchEvent(event);
      scaleGestureDetector.onTouchEvent(event);
      // Consuming the ACTION_DOWN is needed for the rest of the gesture to reach this view.
      return true;
    }
  }

  /**
   * Returns the scale gesture listener used by this view.
   */
  public OnScaleGestureListener getOnScaleGestureListener() {
    return onScaleGestureListener;
  }

  // The methods below implement the MicroscopeImageViewManager.UI interface.
  @Override
  public void displayTiles(Collection<MicroscopeImageViewManager.MicroscopeTile> tiles) {
    this.tiles = Preconditions.checkNotNull(tiles);
  }

  @Override
  public void setViewMatrix(Matrix matrix) {
    viewMatrix = Preconditions.checkNotNull(matrix);
  }

  @Override
  public void redraw() {
    // postInvalidate rather than invalidate, so the manager may request a redraw from a thread
    // other than the UI thread.
    postInvalidate();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // This can fire before setManager, hence the null check; the manager is only told when the
    // window stops being visible.
    if (visibility != View.VISIBLE && manager != null) {
      manager.viewIsNoLongerVisible();
    }
  }

  /**
   * Gesture listener delegating calls to the manager.
   */
  public static class OnGestureListener extends GestureDetector.SimpleOnGestureListener
      implements InPaintingImmersiveGestureListener.DelegateListener {
    private final MicroscopeImageView view;
    private MicroscopeImageViewManager manager;

    /**
     * Set on the first scroll and never read in the code here.
     */
    private boolean eventLogged = false;

    public OnGestureListener(MicroscopeImageView view) {
      this.view = view;
    }

    public void setManager(MicroscopeImageViewManager manager) {
      this.manager = manager;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (!eventLogged) {
        eventLogged = true;
      }
      // GestureDetector reports distance as previous minus current position, so it is negated to
      // follow the finger: dragging right by 10px gives distanceX -10 and scroll(10, ...).
      manager.scroll(-distanceX, -distanceY);
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
      // Double taps are not handled.
      return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A confirmed single tap is reported as a click, so listeners set with setOnClickListener
      // fire.
      view.performClick();
      return true;
    }

    @Override
    public boolean onCancel(MotionEvent e) {
      return false;
    }

    @Override
    public boolean checkSlowFling(MotionEvent e) {
      return false;
    }
  }

  /**
   * Scale listener delegating calls to the manager.
   */
  public static class OnScaleGestureListener
      implements ScaleGestureDetector.OnScaleGestureListener {
    private MicroscopeImageViewManager manager;

    public void setManager(MicroscopeImageViewManager manager) {
      this.manager = manager;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // The scale factor is relative to the previous scale event, not to the gesture start; 1.1
      // means 10% larger since the last callback, about the pinch focus point.
      manager.zoom(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Returning true lets the detector go on to deliver onScale for this gesture.
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // Nothing to do.
    }
  }

  /**
   * Performs the transition animation to an MicroscopeZoom.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void animateTransition(cultural.MicroscopeZoom targetZoom, int durationInMs) {
    // API 11 is the first level with ObjectAnimator; older devices jump straight to the target
    // state.
    if (Build.VERSION.SDK_INT >= 11) {
      // The "newState" property makes the animator call manager.setNewState on each frame with the
      // value that MicroscopeZoomEvaluator interpolates between the current state and targetZoom.
      transitionAnimator = ObjectAnimator.ofObject(
          manager, "newState", new MicroscopeZoomEvaluator(), manager.getCurrentState(), targetZoom);
      transitionAnimator.setDuration(durationInMs);

      transitionAnimator.start();
    } else {
      manager.setNewState(targetZoom);
    }
  }

  /**
   * Returns true if any transition animation runs on the MicroscopeImageView.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public boolean isAnyTransitionAnimationRunning() {
    // The SDK check comes first, so the animator is only queried on API levels where it can exist.
    return Build.VERSION.SDK_INT >= 11 && transitionAnimator != null && transitionAnimator.isRunning();
  }
}
