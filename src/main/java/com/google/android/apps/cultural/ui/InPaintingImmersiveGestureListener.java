/*
 * Routes gesture callbacks to one of two delegates. The paging delegate drags an information panel
 * sideways and turns a fling into a one-step move through the sequence. The microscope delegate
 * manipulates the image. onDown goes to both delegates, so each has a recorded start whatever the
 * mode. Every other callback, including checkSlowFling and onCancel, goes only to the current
 * delegate. setManipulationMode swaps delegates, and paging is the starting mode; paging taps
 * request manipulation through Manipulable rather than calling this class directly.
 */
package com.google.android.apps.cultural.ui;

import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.apps.cultural.ui.controller.MicroscopeImageViewManager;
import com.google.common.base.Preconditions;

/**
 * Special version of {@link android.view.GestureDetector.OnGestureListener} for immersive mode.
 *
 * <p>This listener changes between manipulation mode and paging mode.
 * By default, it's set to paging mode. In paging mode,
 * all drag and fling events are consumed in order to navigate through
 * the elements of the sequence.
 */
public class InPaintingImmersiveGestureListener implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {
    private static final String TAG = "ci.InPaintingImmGesture";
    private static final boolean DEBUG = false;
    private static final int NO_POINTER = -1;
    /**
     * Fraction of the view width that a fling must pass to change cells; with a 1000 px wide view,
     * the finger must travel more than 250 px.
     */
    private static final float NEXT_IMMERSIVE_CELL_THRESHOLD = .25f;

    /**
     * Receives the panel offset in pixels measured from the down point, sequence steps of -1 or +1
     * from a paging fling, and requests to snap the panel back.
     */
    public interface Positionable {
        void modifyInformationPanelPosition(float x);
        void modifyImmersiveSequencePosition(int delta);
        void resetInformationPanelPositionWithAnimation();
    }

    /**
     * Adds the two extra entry points that the outer listener forwards to whichever delegate is
     * current.
     */
    public interface DelegateListener extends GestureDetector.OnDoubleTapListener,
            GestureDetector.OnGestureListener {

        boolean checkSlowFling(MotionEvent e);
        boolean onCancel(MotionEvent e);
    }
    private final PagingModeGestureListener pagingModeGestureListener;
    private final MicroscopeImageView.OnGestureListener manipulationModeGestureListener;

    /** Points to one of the two listeners above */
    private DelegateListener currentListener;
    private Positionable positionable;
    /** For {@code setManipulationMode }. */
    private Manipulable manipulable;

    /**
     * touchSlop is the horizontal pixel distance a finger must move before a paging scroll counts
     * as a drag.
     */
    public InPaintingImmersiveGestureListener(View immersiveView, MicroscopeImageView microscope,
            int touchSlop, Positionable positionable, Manipulable manipulable) {
        pagingModeGestureListener = new PagingModeGestureListener(immersiveView, touchSlop);
        manipulationModeGestureListener = new MicroscopeImageView.OnGestureListener(microscope);
        currentListener = pagingModeGestureListener;
        this.positionable = positionable;
        this.manipulable = manipulable;
    }

    public void setMicroscropeManager(MicroscopeImageViewManager manager) {
        this.manipulationModeGestureListener
                .setManager(Preconditions.checkNotNull(manager));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Both delegates record the down event, so switching mode in the middle of a gesture still
        // leaves the new delegate with a start point.
        pagingModeGestureListener.onDown(e);
        manipulationModeGestureListener.onDown(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return currentListener.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return currentListener.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return currentListener.onSingleTapUp(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        currentListener.onLongPress(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        currentListener.onShowPress(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return currentListener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return currentListener.onDoubleTapEvent(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return currentListener.onDoubleTap(e);
    }

    /**
     * In paging mode, this treats the release as a fling that starts at the stored down event; the
     * velocity is passed as zero and the paging decision does not use it.
     */
    public boolean checkSlowFling(MotionEvent e) {
        return currentListener.checkSlowFling(e);
    }

    public boolean onCancel(MotionEvent e) {
        return currentListener.onCancel(e);
    }

    /**
     * Sets the mode to either paging or manipulation.
     *
     * @return the previous mode: {@code true} if using manipulation mode,
     * {@code false} when using paging mode.
     */
    public boolean setManipulationMode(boolean enabled) {
        // The mode is read before the swap, so the return value is the prior mode, as the Javadoc
        // promises.
        boolean oldMode = isManipulationMode();
        if (enabled) {
            currentListener = manipulationModeGestureListener;

            // Stop any drag in progress.
            pagingModeGestureListener.cancelDrag();
        } else {
            currentListener = pagingModeGestureListener;
        }
        return oldMode;
    }

    public boolean isManipulationMode() {
        return currentListener == manipulationModeGestureListener;
    }

    /** GestureDetector listener to track scroll events and move the information panel accordingly. */
    private class PagingModeGestureListener extends GestureDetector.SimpleOnGestureListener
            implements DelegateListener {

        private final View view;
        private final int touchSlop;
        private MotionEvent initialEvent;
        private boolean isDragging;
        /**
         * Id of the first pointer at the down event; ids stay stable while pointer indices can
         * shift between events.
         */
        private int activePointerId;

        public PagingModeGestureListener(View view, int touchSlop) {
            this.view = view;
            this.touchSlop = touchSlop;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Tracks the finger by id, so the first finger keeps being followed if other fingers
            // land or lift.
            activePointerId = MotionEventCompat.getPointerId(e, 0);
            // Keeps a copy because the passed event can't be held after the callback; onCancel
            // recycles this copy.
            initialEvent = MotionEvent.obtain(e);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 may be null, so use the locally stored one
            if (e1 == null) {
                e1 = initialEvent;
            }
            if (e1 == null) {
                return false;
            }
            // findPointerIndex returns -1 when the tracked finger is absent from an event; the
            // scroll is then left unconsumed.
            int pointerIndex2 = MotionEventCompat.findPointerIndex(e2, activePointerId);
            int pointerIndex1 = MotionEventCompat.findPointerIndex(e1, activePointerId);
            if (pointerIndex2 == -1 || pointerIndex1 == -1) {
                return false;
            }
            float x2 = e2.getX(pointerIndex2);
            float x1 = e1.getX(pointerIndex1);
            // Slop is checked only until a drag starts; after that the flag stays set until
            // cancelDrag. With touchSlop 16 and x1 100, x2 110 gives 10, so no drag; x2 120 gives
            // 20, which starts the drag and passes an offset of 20.
            if (!isDragging) {
                isDragging = Math.abs(x2 - x1) > touchSlop;
            }
            if (isDragging) {
                positionable.modifyInformationPanelPosition(x2 - x1);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Worked case: width 1000, x1 600, x2 300 gives dx -0.3. Its magnitude is above 0.25,
            // so delta is -signum(-0.3) = 1, a leftward swipe that advances one cell.
            float dx = calculateMovePercentage(e1, e2);
            if (Math.abs(dx) > NEXT_IMMERSIVE_CELL_THRESHOLD) {
                // if dx > 0, move to the right, delta is -1
                int delta = (int) -Math.signum(dx);
                positionable.modifyImmersiveSequencePosition(delta);
            } else {
                // Did not fling hard enough to move to a different cell,
                // so move back to the current position.
                positionable.resetInformationPanelPositionWithAnimation();
            }
            // The drag flag is cleared whether the panel moved a cell or snapped back.
            cancelDrag();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // On single tap, attempt to click the item first.  If it isn't clickable, treat the tap as
            // entering manipulation mode instead.
            if (!view.performClick()) {
                // performClick returns true only when the view has a click listener that ran;
                // otherwise the tap opens manipulation mode centred on both axes.
                manipulable.setManipulationMode(true,
                        Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap opens manipulation mode unconditionally, also centred on both axes.
            manipulable.setManipulationMode(true,
                    Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            return true;
        }

        /**
         * Returns the signed horizontal travel of the tracked finger divided by the view width. It
         * returns 0 when either event is null or lacks that finger, and onFling treats that as too
         * short, so it snaps back.
         */
        public float calculateMovePercentage(MotionEvent initialEvent, MotionEvent currentEvent) {
            if (initialEvent != null && currentEvent != null) {
                int pointerIndex2 = MotionEventCompat.findPointerIndex(currentEvent, activePointerId);
                int pointerIndex1 = MotionEventCompat.findPointerIndex(initialEvent, activePointerId);
                if (pointerIndex2 != -1 && pointerIndex1 != -1) {
                    Float x2 = currentEvent.getX(pointerIndex2);
                    Float x1 = initialEvent.getX(pointerIndex1);
                    if (x1 == null || x2 == null) {
                        return 0;
                    } else {
                        // horizontal movement as a fraction of the view width
                        return (x2 - x1) / view.getWidth();
                    }
                }
            }

            return 0;
        }

        @Override
        public boolean checkSlowFling(MotionEvent e) {
            // Measures from the copy kept in onDown. After onCancel that copy is null, so the move
            // is 0 and the panel resets.
            return onFling(initialEvent, e, 0, 0);
        }

        @Override
        public boolean onCancel(MotionEvent e) {
            // Resets the panel first, then frees the copied down event and nulls it. A scroll with
            // a null e1 then returns false until the next onDown.
            positionable.resetInformationPanelPositionWithAnimation();
            // free resources
            if (initialEvent != null) {
                initialEvent.recycle();
                initialEvent = null;
            }
            cancelDrag();
            return true;
        }

        // return previous value
        public boolean cancelDrag() {
            // Reports whether a drag was active; setManipulationMode ignores this value.
            boolean result = isDragging;
            isDragging = false;
            return result;
        }
    }
}
