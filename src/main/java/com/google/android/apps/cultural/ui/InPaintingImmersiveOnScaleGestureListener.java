package com.google.android.apps.cultural.ui;

import android.view.Gravity;
import android.view.ScaleGestureDetector;

/**
 * Gesture listener in paging mode to automatically switch to manipulation mode
 * the moment the detector recognizes two points have landed.
 */
public final class InPaintingImmersiveOnScaleGestureListener implements
        ScaleGestureDetector.OnScaleGestureListener {
    private final Manipulable manipulable;
    private ScaleGestureDetector.OnScaleGestureListener
            delegate;

    InPaintingImmersiveOnScaleGestureListener(Manipulable manipulable,
            ScaleGestureDetector.OnScaleGestureListener delegate) {
        this.manipulable = manipulable;
        this.delegate = delegate;
    }

    /** Delegates to the wrapped listener. */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return delegate.onScale(detector);
    }

    /** Enters manipulation mode and delegates to the wrapped listener. */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The mode switches before the delegate sees the start. The delegate's return value still
        // decides whether the detector keeps reporting this scale gesture.
        manipulable.setManipulationMode(true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        return delegate.onScaleBegin(detector);
    }

    /** Delegates to the wrapped listener. */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        delegate.onScaleEnd(detector);
    }
}
