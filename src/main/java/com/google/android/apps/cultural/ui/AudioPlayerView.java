/*
 * Shows an audio overlay whose states are driven by a bound AudioPlayerViewManager through the UI
 * interface. Taps on the button or text container call the manager's toggleAudio. showLoading
 * grows the view's height from zero to the height stored by precalculateHeight, and showIdleState
 * shrinks it back to zero and hides it. One anim field tracks whichever animation is running, so
 * starting a new one cancels the old one. The seek bar listener pauses playback while the user
 * drags, seeks on each user move, and resumes on release only if audio was playing before the
 * drag.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.ExhibitActivity;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.ui.audio.MediaPlayerState;
import com.google.android.apps.cultural.ui.controller.AudioPlayerViewManager;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.concurrent.TimeUnit;

/**
 * An audio player; this can be bound through the {@link AudioPlayerViewManager}
 */
public class AudioPlayerView extends RelativeLayout implements AudioPlayerViewManager.UI {
  private static final String TAG = "ci.AudioPlayerView";
  private static final boolean DEBUG = false;
  private static final long ANIMATION_DURATION = 500;

  /**
   * Null until setManager is called and again after clearManager; the click and seek handlers
   * check it, so input is ignored while no manager is bound.
   */
  private AudioPlayerViewManager manager;

  protected ImageView audioButton;
  protected View audioLoading;
  private AudioViewHolder audioViewHolder;
  /**
   * Non-null only while the grow or shrink animation runs; every end and cancel listener resets it
   * to null, and isAnimationInProgress reads it.
   */
  private ValueAnimator anim;
  /**
   * Height in pixels that the grow animation reaches and the shrink animation starts from; it
   * stays 0 until precalculateHeight() runs, and then the grow animation has nothing to grow to.
   */
  private int precalculateHeight;

  public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflateLayout(context);
  }

  public AudioPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout(context);
  }

  public AudioPlayerView(Context context) {
    super(context);
    inflateLayout(context);
  }

  /**
   * attachToRoot is true, so the layout's views become children of this view; the findViewById
   * calls, including those in AudioViewHolder, depend on that.
   */
  private void inflateLayout(Context context) {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(getAudioRes(), this, true);
    audioViewHolder = new AudioViewHolder(this);
    audioButton = (ImageView) findViewById(R.id.audio_button);
    // The button and text containers share this listener, so tapping the title toggles playback
    // just like tapping the button.
    OnClickListener audioClickListener = new OnClickListener() {
      @Override public void onClick(View v) {
        if (manager != null) {
          manager.toggleAudio();
        }
      }
    };
    findViewById(R.id.audio_button_container).setOnClickListener(audioClickListener);
    findViewById(R.id.audio_text_container).setOnClickListener(audioClickListener);
    audioLoading = findViewById(R.id.audio_loading);
  }

  /**
   * Subclasses can override this to inflate another layout, which must contain every id looked up
   * here and in AudioViewHolder.
   */
  protected int getAudioRes() {
    return R.layout.audio_overlay;
  }

  /**
   * Must run on the main thread; after bindUI, the manager calls back into the show and update
   * methods below.
   */
  public void setManager(AudioPlayerViewManager manager) {
    ExtraPreconditions.checkMainThread();
    this.manager = manager;
    manager.bindUI(this);
  }

  /**
   * With no manager bound, this only clears the field; afterwards taps and seek gestures do
   * nothing.
   */
  public void clearManager() {
    ExtraPreconditions.checkMainThread();
    if (manager != null) {
      manager.unbindUI();
    }
    this.manager = null;
  }

  @Override public void showLoading() {
    // Cancelling either animation runs its cancel listener, which sets the view to GONE, so the
    // visibility check below then passes and the grow starts again from zero.
    if (anim != null) {
      anim.cancel();
      anim = null;
    }
    // A view that is already visible and not animating keeps its current state; only a hidden view
    // switches to the spinner and grows.
    if (getVisibility() != View.VISIBLE) {
      setVisibility(View.VISIBLE);
      audioLoading.setVisibility(View.VISIBLE);
      audioButton.setVisibility(View.INVISIBLE);
      setLoadingAnimationAndStart();
    }
  }
  protected void setLoadingAnimationAndStart() {
    // For example, with precalculateHeight 120, the layout height steps from 0 to 120 over 500 ms,
    // and each step is written back through setLayoutParams.
    anim = ValueAnimator.ofInt(0, precalculateHeight);

    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int animatedValue = (int) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = animatedValue;
        setLayoutParams(layoutParams);
      }
    });
    anim.addListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animator) {}
      @Override public void onAnimationEnd(Animator animator) {
        anim = null;
      }
      // A grow that is interrupted, for example by showIdleState, leaves the view hidden rather
      // than half open.
      @Override public void onAnimationCancel(Animator animator) {
        setVisibility(View.GONE);
        anim = null;
      }
      @Override public void onAnimationRepeat(Animator animator) {}
    });
    anim.setDuration(ANIMATION_DURATION);
    anim.start();
  }

  @Override public boolean isAnimationInProgress() {
    ExtraPreconditions.checkMainThread();
    return (anim!=null);
  }

  /**
   * Always shrinks from the full precalculated height, whatever height an interrupted animation
   * reached, and ends GONE whether it completes or is cancelled.
   */
  @Override public void showIdleState(CellAudioData cellAudioData) {
    if (anim != null) {
      anim.cancel();
      anim = null;
    }
    anim = ValueAnimator.ofInt(precalculateHeight, 0);
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int animatedValue = (int)valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = animatedValue;
        setLayoutParams(layoutParams);
      }
    });
    anim.addListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animator) {}
      @Override public void onAnimationEnd(Animator animator) {
        anim = null;
        setVisibility(View.GONE);
      }
      @Override public void onAnimationCancel(Animator animator) {
        anim = null;
        setVisibility(View.GONE);
      }
      @Override public void onAnimationRepeat(Animator animator) {}
    });
    anim.setDuration(ANIMATION_DURATION);
    anim.start();
  }

  /**
   * The seek bar's range is in milliseconds, with the long cast to int. Resetting progress to 0
   * fires onProgressChanged with fromUser false, which refreshes the time text without seeking.
   */
  @Override public void updateAudioDuration(long audioLengthMs) {
    ExtraPreconditions.checkMainThread();
    audioViewHolder.audioProgressBar.setMax((int) audioLengthMs);
    audioViewHolder.audioProgressBar.setProgress(0);
  }

  @Override public void updateTitle(String title) {
    // Comparing with the current text skips a redundant setText when the manager repeats the same
    // title.
    if (!title.equals(audioViewHolder.audioTextView.getText())) {
     audioViewHolder.audioTextView.setText(title);
    }
  }

  /**
   * The listener sees fromUser false for this change, so only the time text updates and no seek is
   * sent back to the manager.
   */
  @Override public void setAudioProgress(int milliseconds) {
    audioViewHolder.audioProgressBar.setProgress(milliseconds);
  }

  public void resetDurationCounter() {
    Log.i(TAG, "#resetDurationCounter");
    ExtraPreconditions.checkMainThread();
    audioViewHolder.audioProgressBar.setProgress(0);
  }

  /**
   * For example, progress 65000 and max 200000 become 65 and 200 seconds, formatted as "01:05" and
   * "03:20" into the audio_played_and_total string.
   */
  private void updateAudioTextFromProgressBar() {
    audioViewHolder.audioDurationView.setText(getResources().getString(
        R.string.audio_played_and_total,
        DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(
            audioViewHolder.audioProgressBar.getProgress())),
        DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(
            audioViewHolder.audioProgressBar.getMax()))));
  }

  /**
   * Shown while audio plays, so the button offers pause; unlike showLoading, there is no animation
   * and anim is not touched.
   */
  @Override public void showPause() {
    setVisibility(View.VISIBLE);
    audioLoading.setVisibility(View.GONE);
    audioButton.setVisibility(View.VISIBLE);
    audioButton.setImageResource(R.drawable.ic_pause_arrow_black_36dp);
    audioButton.setContentDescription(
        getContext().getResources().getString(R.string.accessibility_pause_audio_item));
  }

  @Override public void showPlay() {
    setVisibility(View.VISIBLE);
    showPlayButtons();
  }

  /**
   * Kept separate from showPlay so subclasses can switch the button to play without changing the
   * view's visibility.
   */
  protected void showPlayButtons() {
    audioLoading.setVisibility(View.GONE);
    audioButton.setVisibility(View.VISIBLE);
    audioButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
    audioButton.setContentDescription(
        getContext().getResources().getString(R.string.accessibility_play_audio_item));
  }

  /**
   * Same spinner state as showLoading, but without cancelling or starting the height animation.
   */
  @Override public void showPreparing() {
    setVisibility(View.VISIBLE);
    audioLoading.setVisibility(View.VISIBLE);
    audioButton.setVisibility(View.INVISIBLE);
  }

  @Override public void showAudioErrorDialog() {
    // The context must be an ExhibitActivity, otherwise the cast throws ClassCastException.
    ErrorDialogFragment.showErrorDialog((ExhibitActivity)getContext(), R.string.cant_play_audio);
  }

  public void precalculateHeight() {
    // Both measure specs are 0, which is MeasureSpec.UNSPECIFIED with size 0, so the view reports
    // its natural height.
    this.measure(0,0);
    precalculateHeight = this.getMeasuredHeight();
  }


  private class AudioViewHolder {
    private final SeekBar audioProgressBar;
    private final TextView audioTextView;
    private final TextView audioDurationView;

    public AudioViewHolder(View v) {
      audioProgressBar = (SeekBar) v.findViewById(R.id.audio_seek_bar);
      audioProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // Holds the state returned by pauseAudio; it is filled in asynchronously and is null until
        // that future succeeds.
        MediaPlayerState stateBeforeStartTracking = null;

        // If the pause future has not completed by release, the state is still null and audio
        // stays paused. Resetting it afterwards keeps a stale state from resuming playback after a
        // later drag.
        @Override public void onStopTrackingTouch(SeekBar seekBar) {
          // Resume audio if audio was not paused by us or by the user.
          if (stateBeforeStartTracking != null && !stateBeforeStartTracking.paused
              && !MediaPlayerState.BaseState.IDLE.equals(stateBeforeStartTracking.baseState)
              && AudioPlayerView.this.manager != null) {
            AudioPlayerView.this.manager.resumeAudio();
          }
          stateBeforeStartTracking = null;
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
          if (AudioPlayerView.this.manager == null) {
            return;
          }
          // Pauses before the user drags, so seeks do not race with playback.
          ListenableFuture<MediaPlayerState> future = AudioPlayerView.this.manager.pauseAudio();
          Futures.addCallback(future, new FutureCallback<MediaPlayerState>() {
            @Override public void onFailure(Throwable t) {
              Log.e(TAG, "Failure while pausing (this should not happen)", t);
            }

            @Override public void onSuccess(MediaPlayerState state) {
              // Wait until this call is done before setting the stateBeforeStartTracking.
              stateBeforeStartTracking = state;
            }
          });
        }

        // Only user moves send a seek to the manager; every change, including programmatic ones,
        // refreshes the time text.
        @Override
        public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
          // User manually moved the progress bar.
          if (fromUser && AudioPlayerView.this.manager != null) {
            AudioPlayerView.this.manager.seekTo(newProgress);
          }
          updateAudioTextFromProgressBar();
        }
      });
      audioTextView = (TextView) v.findViewById(R.id.audio_text);
      audioDurationView = (TextView) v.findViewById(R.id.audio_duration);
    }
  }
}
