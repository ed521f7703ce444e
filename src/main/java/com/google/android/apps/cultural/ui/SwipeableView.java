/*
 * Detects flings on this layout with a GestureDetector fed from onTouchEvent, and reports each
 * fling to the listener given through setListener, if there is one.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A layout that tells its listener when the user flings across it. */
public class SwipeableView extends FrameLayout {

  /** Told of each swipe. */
  public interface Listener {
    void onSwiped();
  }

  private Listener listener;
  private final GestureDetector gestureDetector;

  public SwipeableView(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Claiming the down event makes onTouchEvent return true for it, so the view receives the
        // rest of the gesture and a fling can be seen at all.
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // No listener is set until setListener is called, and flings before then are consumed
        // silently.
        if (listener != null) {
          listener.onSwiped();
        }
        return true;
      }
    });
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }
}
