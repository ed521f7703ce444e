package com.google.android.apps.cultural.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetDataGetter;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.ui.controller.MicroscopeImageViewManager;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.ImmersiveSequenceSizeHandler;
import com.google.common.base.Preconditions;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;

/**
 * Fragment that can display a microscope-zoom.
 */
public class InPaintingImmersiveFragment extends ImmersiveFragmentBase {
    private static final String TAG = "ci.InPaintFragment";
    private static final boolean DEBUG = false;

    public static final String POSITION_STATE_KEY = "inPaintingImmersivePosition";
    private static final String MICROSCOPE_ZOOM_STATE_KEY = "state_zoom";

    /**
     * Resolves the column currently shown: for a {@link MicroscopeZoomAssetData} the immersive
     * column at {@link #immersiveOffset}, otherwise the fragment's own column.
     */
    private final AssetDataGetter<AssetColumnData> currentColumnGetter = new CurrentColumnGetter();

    /**
     * Number of positions in the immersive sequence, obtained from the asset data via
     * {@link ImmersiveSequenceSizeHandler}.
     */
    protected int immersiveSequenceSize;

    private TextView zoomText;
    private int animationDuration;
    private View progressBar;

    private int touchSlop;
    
    private int transitionDurationInMs;

    private InPaintingImmersiveTouchListener onTouchListener;
    private InPaintingImmersiveGestureListener gestureListener;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    
    private MicroscopeImageView microscopeView;

    /**
     * Animator that slides the information panel out and back in when the immersive position
     * changes.
     */
    private AnimatorSet slideOutDescriptionPanelAnimation;

    /**
     * Animator for sliding the information panel back to the center. A reference is kept so it
     * can be cancelled when the panel position is reset.
     */
    private Animator resetDescriptionPanelAnimation;

    private int moveMicroscopeToOriginalDuration;
    private View manipulationModeUi;
    private int immersiveOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        immersiveOffset = arguments.getInt(POSITION_STATE_KEY);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        animationDuration = getActivity().getResources().getInteger(R.integer.animation_duration);
        manipulationModeUi = view.findViewById(R.id.manipulation_ui);
        zoomText = (TextView) manipulationModeUi.findViewById(R.id.zoom);

        microscopeView = (MicroscopeImageView) view.findViewById(R.id.microscope);
        progressBar = view.findViewById(R.id.loading_progress_bar);

        assetWidget.clearManipulable();

        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        // Position transitions run for twice the panel animation duration.
        transitionDurationInMs = getResources().getInteger(R.integer.animation_duration) * 2;
        moveMicroscopeToOriginalDuration = getResources().getInteger(
                R.integer.inpainting_immersive_move_microscope_back_to_original_duration);
        onTouchListener = new InPaintingImmersiveTouchListener();
        view.setOnTouchListener(onTouchListener);
        gestureListener = new InPaintingImmersiveGestureListener(
                view, microscopeView, touchSlop, new Positionable(), manipulable);
        scaleGestureDetector = new ScaleGestureDetector(view.getContext(),
                new InPaintingImmersiveOnScaleGestureListener(
                        manipulable, microscopeView.getOnScaleGestureListener()));
        gestureDetector = new GestureDetector(view.getContext(), gestureListener);

        // Both fields start out non-null so cancel() and isRunning() have a target before the
        // first slide. They are null below API 11, but every use there is behind an SDK check.
        resetDescriptionPanelAnimation = createHorizontalSlideAnimator(0, null);
        slideOutDescriptionPanelAnimation = createHorizontalSlideAnimator(0, null);

        return view;
    }

    @Override
    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container) {
        // Reports the layout as horizontally scrollable while in manipulation mode, or when there
        // is another immersive position in the requested direction.
        ViewGroup fragmentLayout = new FrameLayout(getActivity()) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                // A negative direction needs an earlier position, a positive one needs a later
                // position, and 0 always passes. With a size of 3 and an offset of 0, -1 gives
                // false and 1 gives true.
                return isInManipulationMode() ||
                        ((direction >= 0 || getImmersiveOffset() > 0) &&
                        (direction <= 0 || getImmersiveOffset() < immersiveSequenceSize - 1));
            }
        };

        inflater.inflate(R.layout.in_painting_immersive_fragment_layout, fragmentLayout, true);
        return fragmentLayout;
    }

    @Override
    public void onExhibitControllerCreated(Bundle savedInstanceState) {
        ImmersiveSequenceSizeHandler handler = new ImmersiveSequenceSizeHandler();
        // The size must be known before the offset is restored below, because setImmersiveOffset
        // clamps against it.
        immersiveSequenceSize = handler.get(super.getColumnData().getAssetData()).intValue();
        setImmersiveOffset(immersiveOffset);

        super.onExhibitControllerCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // A saved offset replaces the one taken from the arguments in onCreate.
            setImmersiveOffset(savedInstanceState.getInt(POSITION_STATE_KEY, 0));
        }

        // The cast throws ClassCastException unless the resolved column holds
        // MicroscopeZoomAssetData.
        MicroscopeZoomAssetData cellData = (MicroscopeZoomAssetData) getColumnData().getAssetData();
        cultural.MicroscopeZoom state = cellData.getMicroscopeZoom();
        // When restoring from the savedInstanceState we keep the state of the microscopeView
        if (savedInstanceState != null && savedInstanceState.containsKey(MICROSCOPE_ZOOM_STATE_KEY)) {
            cultural.MicroscopeZoom temporaryZoom = new cultural.MicroscopeZoom();
            try {
                temporaryZoom.mergeFrom(savedInstanceState.getByteArray(MICROSCOPE_ZOOM_STATE_KEY));
                state = temporaryZoom;
            } catch (InvalidProtocolBufferMicroException e) {
                // Fall back to the asset's default zoom.
                Log.e(TAG, "Invalid protocol buffer merge", e);
            }
        }
        microscopeManager.setNewState(state);
    }
    
    /**
     * Creates an animator for the information panel that slides the view horizontally while
     * fading it in (destination 0) or out (any other destination).
     *
     * @param destination The x position the panel slides to.
     * @param origin If not null, the x position the panel starts from; the fade then runs from
     *        0.5 to 1. If null, the panel slides from its current position.
     *
     * @return An animator which - when started - slides the information panel. Returns null if
     *        running on Android with the SDK version below 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private AnimatorSet createHorizontalSlideAnimator(float destination, Float origin) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return null;
        }
        ObjectAnimator translate = ObjectAnimator.ofFloat(captionWidget, "x", destination);
        if (origin != null) {
            // Replaces the single target value with an explicit start and end, so the slide begins
            // at origin rather than the current x.
            translate.setFloatValues(origin, destination);
        }
        // As soon as destination reaches 0, show the full panel; otherwise, hide it.
        float alpha = (destination == 0) ? 1 : 0;
        ObjectAnimator fade = ObjectAnimator.ofFloat(captionWidget, "alpha", alpha);
        if (origin != null) {
            // With an origin the fade always runs from 0.5 to 1, whatever alpha was computed
            // above.
            fade.setFloatValues(0.5f, 1f);
        }
        AnimatorSet result = new AnimatorSet();
        result.playTogether(translate, fade);
        // Decelerate when sliding into the center, accelerate when sliding out.
        result.setInterpolator(
                (destination == 0) ? new DecelerateInterpolator() : new AccelerateInterpolator());
        result.setDuration(animationDuration);

        return result;
    }

    // Releases the caption video when the slide-out starts and refreshes the caption audio, video
    // and metadata for the new column once it ends.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addListenerToSlideOutDescriptionPanelAnimation(Animator bounceBackAnimation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        bounceBackAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The caption video is released as soon as the slide-out starts.
                captionWidget.releaseVideo();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // By the end of the slide-out the offset already points at the new column.
                AssetColumnData columnData = getColumnData();
                captionManager.updateAudio(columnData);
                captionManager.updateVideo(columnData);
                metadataManager.updateCellData(columnData);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        metadataManager.updateCellData(getColumnData());
        setMicroscopeManager(microscopeManager);
        maybeUpdateVisibleUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION_STATE_KEY, immersiveOffset);
        cultural.MicroscopeZoom zoom = microscopeManager.getCurrentState();
        // The state is null until the microscope has loaded, and nothing is saved then. A restore
        // then falls back to the asset's default zoom.
        if (zoom != null) {
            outState.putByteArray(MICROSCOPE_ZOOM_STATE_KEY, zoom.toByteArray());
        }
    }

    @Override
    public boolean handleBackPressed() {
        // The result of setManipulationMode is returned as whether the back press was handled.
        return setManipulationMode(getColumnData(), false /* off */, 82);
    }

    @Override
    public AssetColumnData getColumnData() {
        return currentColumnGetter.get(super.getColumnData().getAssetData());
    }

    /**
     * Return the {@link MicroscopeZoomAssetData} of the current {@link AssetColumnData} in the
     * immersive mode experience.
     */
    private MicroscopeZoomAssetData getCurrentMicroscopeZoomAssetData() {
        return (MicroscopeZoomAssetData) getColumnData().getAssetData();
    }

    @Override
    public void setImmersiveOffsetWithAnimation(int value) {
        int diff = value - getImmersiveOffset();
        modifyImmersiveSequencePositionWithAnimation(diff);
    }

    private void setImmersiveOffset(int value) {
        // Clamps to the range 0 to immersiveSequenceSize - 1. With a size of 5, 7 becomes 4 and -2
        // becomes 0. With a size of 0 or less the result is always 0, because the min yields -1 or
        // lower and the max lifts it to 0.
        immersiveOffset = Math.max(Math.min(value, immersiveSequenceSize - 1), 0);
    }

    @Override
    public int getImmersiveOffset() {
        return immersiveOffset;
    }

    @Override
    public boolean setManipulationMode(AssetColumnData cellData, boolean mode, int action) {
        Preconditions.checkNotNull(microscopeManager);
        boolean previousMode;
        // Entering manipulation mode needs a loaded microscope state. Until then the mode stays
        // unchanged and false is returned.
        if (mode && microscopeManager.getCurrentState() == null) {
            // Not ready to enter manipulation mode yet.
            previousMode = false;
        } else {
            previousMode = gestureListener.setManipulationMode(mode);
            // Logging and UI switching run only when the mode actually changed. Repeated calls
            // with the same mode do nothing more.
            if (previousMode != mode) {
                CulturalEasyTracker.getInstance().logEvent(action, cellData.getResourceKey(),
                        getColumnPosition());
                if (isInManipulationMode()) {
                    captionWidget.setVisibility(View.GONE);
                    zoomText.setText(
                        getActivity().getResources().getString(R.string.zoom_level,
                                microscopeManager.getZoomAsPercentage()));
                    manipulationModeUi.setVisibility(View.VISIBLE);
                    exhibitController.showManipulationActionBar(
                        getColumnData().getShareData().isSharingPossible());
                    exhibitController.hideProgressDots();
                } else {
                    // The microscope animates back to the column's default zoom. The caption reset
                    // then cancels any pending slide and pins the panel at x = 0 before it becomes
                    // visible.
                    exitManipulationMode();
                    resetCaptionPanelAnimationAndPosition();
                    captionWidget.setVisibility(View.VISIBLE);
                    manipulationModeUi.setVisibility(View.GONE);
                    exhibitController.showPanelActionBarIfNotTutorial(
                        getColumnData().getShareData().isSharingPossible());
                    exhibitController.showProgressDots();
                }
                getView().invalidate();
            }
        }
        return previousMode;
    }

    /** Notify {@link #microscopeView} to translate and zoom back to the original position. */
    private void exitManipulationMode() {
        microscopeManager.animateTransition(getCurrentMicroscopeZoomAssetData().getMicroscopeZoom(),
                moveMicroscopeToOriginalDuration);
    }

    /** Cancels the pending reset animation and resets the caption panel's position. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetCaptionPanelAnimationAndPosition() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        resetDescriptionPanelAnimation.cancel();
        captionWidget.setX(0);
    }

    /**
     * Slides the information panel out to the left or right by the width of the fragment's view,
     * then slides it back in from the opposite side.
     *
     * @param destination Direction of the slide-out, multiplied by the view width.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void animateInformationPanelPosition(int destination) {
        // Animators and views must be touched on the main thread.
        ExtraPreconditions.checkMainThread();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // With a view width of 1080 and destination -1, the panel slides out to x = -1080 and then
        // back in from x = 1080.
        Animator animationOut = createHorizontalSlideAnimator(destination * getView().getWidth(),
                null);
        // Only the outgoing half gets the listener, so caption audio, video and metadata change
        // while the panel is off screen.
        addListenerToSlideOutDescriptionPanelAnimation(animationOut);
        Animator animationIn =
            createHorizontalSlideAnimator(0.0f, (float) -destination * getView().getWidth());
        // A new set replaces the field each time, so isAnyTransitionAnimationRunning checks the
        // latest slide.
        slideOutDescriptionPanelAnimation = new AnimatorSet();
        slideOutDescriptionPanelAnimation.playSequentially(animationOut, animationIn);
        slideOutDescriptionPanelAnimation.start();
    }

    /**
     * Connects the given manager to the zoom label, the microscope view and the gesture listener.
     */
    public void setMicroscopeManager(MicroscopeImageViewManager microscopeManager) {
        microscopeManager.setOnZoomListener(new MicroscopeImageViewManager.OnMicroscopeZoomListener() {
            @Override
            public void onZoom(int zoomPercentage) {
                zoomText.setText(getActivity().getResources().getString(
                        R.string.zoom_level, zoomPercentage));
            }
        });

        microscopeView.setProgressBar(progressBar);
        microscopeView.setManager(microscopeManager);
        // The gesture listener needs the manager to drive zoom and pan during manipulation.
        gestureListener.setMicroscropeManager(microscopeManager);
    }

    /**
     * Moves the immersive position by the given increment, animating the microscope view to the
     * new column's zoom and sliding the information panel.
     *
     * @param increment The position increment.
     */
    public void modifyImmersiveSequencePositionWithAnimation(int increment) {
        // Throws IllegalStateException for any other asset type.
        Preconditions.checkState(super.getColumnData().getAssetData() instanceof MicroscopeZoomAssetData,
                "We should have only one position (hence unmodifiable) for " +
                " everything but MicroscopeZoomAssetData");
        // At either end of the sequence the clamp leaves the offset unchanged, yet the transition
        // and panel slide below still run.
        setImmersiveOffset(getImmersiveOffset() + increment);
        // This resolves to the column at the new offset, because the offset was updated just
        // above.
        AssetColumnData cellData = getColumnData();
        MicroscopeZoomAssetData microscopeZoomData = (MicroscopeZoomAssetData) cellData.getAssetData();
        microscopeManager.animateTransition(microscopeZoomData.getMicroscopeZoom(),
                transitionDurationInMs);
        // The sign is reversed, so moving forward (+1) slides the panel out to the left.
        animateInformationPanelPosition(-1 * increment);
    }

    /** Returns true if there are any animations running. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean isAnyTransitionAnimationRunning(boolean transitionRunning) {
        // The && stops the animator from being read below API 11, where the field is null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                (slideOutDescriptionPanelAnimation.isRunning() || transitionRunning);
    }

    @Override
    protected boolean isInManipulationMode() {
        return gestureListener.isManipulationMode();
    }

    /**
     * Routes touch events to the gesture and scale gesture detectors.
     */
    private class InPaintingImmersiveTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            // Stays true while an animation runs, so the event is reported as consumed even though
            // no detector sees it.
            boolean actionable = true;
            ExtraPreconditions.checkMainThread();

            // If an animation is running, the event is consumed without being handled.
            if (!isAnyTransitionAnimationRunning()) {
                // ACTION_MASK strips the pointer index, so multi-touch variants such as pointer-up
                // still compare as their base action.
                int keyCode = event.getAction() & MotionEvent.ACTION_MASK;
                // This is read before the detector sees the event, because handling ACTION_UP ends
                // the scale gesture and would report false afterwards.
                boolean scaleGestureInProgress = scaleGestureDetector.isInProgress();
                // Both detectors are always fed the event; keeping the results in separate
                // variables avoids the short-circuit that || would cause.
                boolean gestureActionable = gestureDetector.onTouchEvent(event);
                boolean scaleGestureActionable = scaleGestureDetector.onTouchEvent(event);
                actionable = gestureActionable || scaleGestureActionable;

                switch (keyCode) {
                case MotionEvent.ACTION_UP:
                    // Flings the gesture detector did not pick up are checked with a slow-fling
                    // heuristic, unless a scale gesture was in progress.
                    if (!gestureActionable) {
                        if (!scaleGestureInProgress) {
                            actionable =
                                gestureListener.checkSlowFling(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    actionable = gestureListener.onCancel(event);
                    break;
                // No extra handling for these actions; the detectors above have already received
                // them.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                }
            }
            return actionable;
        }

        // Combines the fragment's panel animation state with the microscope view's.
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private boolean isAnyTransitionAnimationRunning() {
            return InPaintingImmersiveFragment.this.isAnyTransitionAnimationRunning(
                    microscopeView.isAnyTransitionAnimationRunning());
        }
    }

    private final class CurrentColumnGetter extends AssetDataGetter<AssetColumnData> {

        @Override
        public boolean handlePano(PanoAssetData assetData) {
            // Pano and video assets have a single position, so the fragment's own column is used
            // whatever the offset.
            setValue(InPaintingImmersiveFragment.super.getColumnData());
            return true;
        }

        @Override
        public boolean handleVideo(VideoAssetData assetData) {
            setValue(InPaintingImmersiveFragment.super.getColumnData());
            return true;
        }

        @Override
        public boolean handleMicroscopeZoom(
                MicroscopeZoomAssetData assetData) {
            // The offset, kept in range by setImmersiveOffset, selects the immersive column.
            setValue(assetData.getImmersiveColumns().get(immersiveOffset));
            return true;
        }

    }

    /**
     * Callbacks from the gesture listener that move the immersive position and the information
     * panel.
     */
    private class Positionable implements InPaintingImmersiveGestureListener.Positionable {

        @Override
        public void modifyImmersiveSequencePosition(int direction) {
            // Logged before moving, so the event carries the resource key of the column being
            // left.
            CulturalEasyTracker.getInstance().logEvent(85,
                    getColumnData().getResourceKey(), getColumnPosition());
            modifyImmersiveSequencePositionWithAnimation(direction);
            // Progress dots and audio are updated after the offset has changed.
            exhibitController.updateProgressDots(getColumnPosition());
            exhibitController.getBackgroundService().stopAudio();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void modifyInformationPanelPosition(float x) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return;
            }
            // The panel follows the drag directly without animation.
            captionWidget.setX(x);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void resetInformationPanelPositionWithAnimation() {
            // Creates a fresh animator that slides the information panel back to the center.
            ExtraPreconditions.checkMainThread();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return;
            }
            // A fresh animator is built each time because it slides from the panel's current x.
            // The field is replaced so resetCaptionPanelAnimationAndPosition cancels this one.
            resetDescriptionPanelAnimation = createHorizontalSlideAnimator(0.0f, null);
            resetDescriptionPanelAnimation.start();
        }

    }
    
}
