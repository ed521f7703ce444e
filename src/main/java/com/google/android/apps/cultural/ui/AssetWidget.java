/*
 * Container that shows one asset in one of three forms, a cropped bitmap, a zoomable microscope
 * image or an embedded YouTube video, chosen by the first one-shot show call from its manager. The
 * loaded flag makes a second one-shot call fail with IllegalStateException; the single-argument
 * showBitmap neither checks nor sets it. Clicks and pinches on the shown child go to a Manipulable
 * set by the host as event types 17 and 81. Only the video path needs a fragment manager, which
 * the host swaps for its child manager and which is dropped once another asset is shown or the
 * widget is detached.
 */
package com.google.android.apps.cultural.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.ui.controller.AssetWidgetManager;
import com.google.android.apps.cultural.ui.controller.MicroscopeImageViewManager;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

/** The asset view class. It is the container that shows the actual asset. */
public class AssetWidget extends FrameLayout implements AssetWidgetManager.UI {
  private static final String TAG = "ci.AssetWidget";
  private static final boolean DEBUG = false;

  /**
   * Set by showMicroscope, the cropped showBitmap and showAssetVideo, and reported through
   * isLoaded.
   */
  private boolean loaded;

  private final FutureImageView imageView;
  private final MicroscopeImageView microscopeView;
  private final View progressBar;
  private final ViewGroup fragmentContainerView;

  // Starts as the activity's fragment manager; nulled out once an asset other than a video is
  // shown and when the widget is detached from its window.
  private FragmentManager fragmentManager;

  private final View.OnClickListener onClickListener;
  private final ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener;
  /**
   * Fed every touch on an activated child by the listener installed in activateChildView.
   */
  private final ScaleGestureDetector gestureDetector;

  private final View svIndicator;
  private final View svCopyright;

  private Manipulable manipulable;

  /**
   * Created once per widget and placed into the container only by showAssetVideo.
   */
  private final YouTubePlayerSupportFragment youTubePlayerFragment;

  public AssetWidget(Context context) {
    this(context, null);
  }

  public AssetWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public AssetWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    LayoutInflater.from(getContext()).inflate(R.layout.asset_display, this, true);

    imageView = (FutureImageView) findViewById(R.id.future_image);
    microscopeView = (MicroscopeImageView) findViewById(R.id.microscope);
    // Touch handling for the microscope view comes from the listeners activateChildView attaches,
    // not from the view itself.
    microscopeView.setHandleTouchEvents(false);

    progressBar = findViewById(R.id.loading_progress_bar);
    int backgroundColor = context.getResources().getColor(R.color.quantum_grey_300);
    // The existing background is cast to ColorDrawable, so a non-color background would throw
    // here; with none set, the widget takes quantum_grey_300, and the microscope view always gets
    // the same color as the widget.
    if (Build.VERSION.SDK_INT >= 11) {
      ColorDrawable background = (ColorDrawable) getBackground();
      if (background == null) {
        setBackgroundColor(backgroundColor);
      } else {
        backgroundColor = background.getColor();
      }
    }

    microscopeView.setBackgroundColor(backgroundColor);
    fragmentContainerView = (ViewGroup) findViewById(R.id.youtube_asset_fragment_container);
    // The context must be a FragmentActivity, or this cast throws ClassCastException.
    fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
    svIndicator = findViewById(R.id.sv_indicator);
    svCopyright = findViewById(R.id.sv_copyright);

    onClickListener =
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            if (manipulable != null) {
              // 17 marks a click; AssetFragmentBase passes this number on to its tracker.
              manipulable.setManipulationMode(true, 17);
            }
          }
        };

    onScaleGestureListener =
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            if (manipulable != null) {
              // 81 marks a pinch; returning true reports the scale step as handled to the
              // detector.
              manipulable.setManipulationMode(true, 81);
              return true;
            } else {
              return false;
            }
          }
        };

    gestureDetector = new ScaleGestureDetector(getContext(), onScaleGestureListener);

    youTubePlayerFragment = new YouTubePlayerSupportFragment();
  }

  /** Sets the manipulable to control the manipulation behavior. */
  public void setManipulable(Manipulable manipulable) {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(manipulable);
    this.manipulable = manipulable;
  }

  /** Clears the manipulable used for manipulation behavior. */
  public void clearManipulable() {
    manipulable = null;
  }

  /** Sets the fragment manager to use for adding fragments to the widget. */
  public void setFragmentManager(FragmentManager childFragmentManager) {
    fragmentManager = Preconditions.checkNotNull(childFragmentManager);
  }

  /**
   * Makes the child view forward clicks and scale gestures to the manipulable. Must be called on
   * the UI thread; does nothing when no manipulable is set.
   */
  private void activateChildView(View view) {
    ExtraPreconditions.checkMainThread();
    // Listeners are attached only if a manipulable is already set when a show call runs, and this
    // is not retried later; AssetFragmentBase sets it in onCreateView, before onStart binds the
    // manager.
    if (manipulable == null) {
      return;
    }

    view.setClickable(true);
    view.setOnClickListener(onClickListener);
    view.setOnTouchListener(
        new OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            ExtraPreconditions.checkMainThread();
            // Returning false leaves the event unconsumed, so the click listener still fires on a
            // tap while the detector watches for pinches.
            gestureDetector.onTouchEvent(event);
            return false;
          }
        });
  }

  /** Shows the specified bitmap in a FutureImageView. */
  @Override
  public void showBitmap(ListenableFuture<Bitmap> futureBitmap) {
    // Unlike the cropped variant, this one does not touch the loaded flag, so it can be called
    // repeatedly on the same widget.
    Preconditions.checkNotNull(futureBitmap);
    activateChildView(imageView);
    imageView.setBitmap(futureBitmap);
  }

  /**
   * Shows a microscope image in the microscope MicroscopeImageView. This method should not be
   * called if any other view was shown by this instance of AssetView.
   */
  @Override
  public void showMicroscope(MicroscopeImageViewManager microscopeImageViewManager) {
    // Hides the plain image and hands the shared progress bar to the microscope view.
    Preconditions.checkState(!loaded, "The asset widget should only be loaded once");
    loaded = true;
    imageView.setVisibility(GONE);
    microscopeView.setVisibility(VISIBLE);
    microscopeView.setProgressBar(progressBar);
    microscopeView.setManager(Preconditions.checkNotNull(microscopeImageViewManager));
    activateChildView(microscopeView);
    // Only the video path uses the fragment manager, so it is dropped once another asset form is
    // shown.
    fragmentManager = null;
  }

  /**
   * Shows a future bitmap in the imageView of the widget. This method should not be used twice on
   * the same asset view.
   */
  @Override
  public void showBitmap(
      ListenableFuture<Bitmap> futureBitmap,
      float boundsRelativeLeft,
      float boundsRelativeTop,
      float boundsRelativeWidth,
      float boundsRelativeHeight) {
    // The four relative values are passed unchanged to the image view as the visible part of the
    // bitmap.
    Preconditions.checkState(!loaded, "The asset widget should only be loaded once");
    loaded = true;

    Preconditions.checkNotNull(futureBitmap);

    activateChildView(imageView);
    fragmentManager = null;
    imageView.setBitmap(
        futureBitmap,
        boundsRelativeLeft,
        boundsRelativeTop,
        boundsRelativeWidth,
        boundsRelativeHeight);
  }

  @Override
  public void showAssetVideo(final String videoId, final Optional<Long> startOffsetInMs, Optional<Long> playDurationInMs) {
    Preconditions.checkState(!loaded, "The asset widget should only be loaded once");
    loaded = true;

    // Null here if setFragmentManager was never called after a detach; the loaded flag is already
    // set before this check runs.
    Preconditions.checkNotNull(fragmentManager, "No fragment manager has been set on the asset widget");

    // Add the YouTube fragment to this widget's container view.
    FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
    // Replace removes any fragment already in the container before adding the player.
    fragTransaction.replace(fragmentContainerView.getId(), youTubePlayerFragment);
    fragTransaction.commit();

    // Show the embedded youtube asset.
    imageView.setVisibility(GONE);
    fragmentContainerView.setVisibility(VISIBLE);

    youTubePlayerFragment.initialize(
        "YOUR_YOUTUBE_API_KEY",
        new YouTubePlayer.OnInitializedListener() {
          @Override
          public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            // Failure is only logged; the image stays hidden and the empty video container stays
            // visible.
            Log.w(TAG, "Failed to initialize you tube video with id: " + videoId);
          }

          @Override
          public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            // When the player restores its own state, cueing again is skipped so the restored
            // position is kept.
            if (!wasRestored) {
              player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

              if (startOffsetInMs.isPresent()) {
                // cueVideo takes the start time as an int.
                player.cueVideo(videoId, startOffsetInMs.get().intValue());
              } else {
                player.cueVideo(videoId);
              }
            }
          }
        });
  }

  @Override
  public void showStreetViewIndicator() {
    svIndicator.setVisibility(VISIBLE);
  }

  @Override
  public void showStreetViewCopyright(boolean enableStreetViewCopyright) {
    svCopyright.setVisibility(enableStreetViewCopyright ? VISIBLE : GONE);
  }

  @Override
  public boolean isLoaded() {
    return loaded;
  }

  @Override
  protected void onDetachedFromWindow() {
    // Dropped so no fragment transaction is started against the host's manager after this widget
    // leaves the window.
    fragmentManager = null;
    super.onDetachedFromWindow();
  }
}
