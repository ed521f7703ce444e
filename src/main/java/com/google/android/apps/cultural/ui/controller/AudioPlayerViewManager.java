/*
 * Forwards play, pause, seek and toggle commands to a BackgroundServiceProxy, and mirrors the
 * media player state the service pushes back onto a bound UI. Both setBackgroundService and
 * setPreferences must be called before bindUI, which registers the state listener. unbindUI
 * removes the listener and clears the UI. Incoming states pass through updateUi, which picks
 * exactly one UI call per base state. All binding and state handling is checked to run on the main
 * thread.
 */
package com.google.android.apps.cultural.ui.controller;

import static com.google.android.apps.cultural.util.ExtraPreconditions.checkMainThread;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.text.Html;
import android.text.Spanned;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.audio.MediaPlayerState;
import com.google.android.apps.cultural.ui.audio.MediaPlayerState.BaseState;
import com.google.android.apps.cultural.ui.audio.MediaPlayerStateSender.MediaPlayerStateListener;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A controller for the playback of an audio file.
 */
public class AudioPlayerViewManager
    implements Controller<AudioPlayerViewManager, AudioPlayerViewManager.UI> {

  /**
   * Callback interface for the ui of a {@link AudioPlayerViewManager}.
   */
  public interface UI extends Controller.UI<AudioPlayerViewManager> {
    void showIdleState(CellAudioData defaultAudioId);

    void showPause();

    void showPlay();

    void updateTitle(String title);

    void updateAudioDuration(long durationMsec);

    void setAudioProgress(int progressMsec);

    void showLoading();

    void showPreparing();

    void showAudioErrorDialog();

    boolean isAnimationInProgress();
  }

  private static final String TAG = "ci.AudioSrvMgr";

  private static final boolean DEBUG = false;

  private BackgroundServiceProxy backgroundService;
  private UI ui;
  private AndroidPreferences androidPreferences;

  /**
   * Registered as a UI-type listener; each state is checked to arrive on the main thread, then
   * handed to updateUi with its optional position.
   */
  private final MediaPlayerStateListener listener =
      new MediaPlayerStateListener() {
        @Override
        public void receiveState(MediaPlayerState value, Integer updatedPosition) {
          checkMainThread();
          updateUi(value, updatedPosition);
        }

        @Override
        public Type getType() {
          return Type.UI;
        }
      };

  public AudioPlayerViewManager() {}

  public void setBackgroundService(BackgroundServiceProxy backgroundService) {
    this.backgroundService = checkNotNull(backgroundService);
  }

  public void setPreferences(AndroidPreferences androidPreferences) {
    this.androidPreferences = checkNotNull(androidPreferences);
  }

  /**
   * Needs both setters called first; a missing service or preferences makes checkNotNull throw
   * before the UI is stored or the listener registered.
   */
  @Override
  public void bindUI(UI ui) {
    checkMainThread();
    checkNotNull(backgroundService);
    checkNotNull(androidPreferences);

    this.ui = checkNotNull(ui);
    backgroundService.registerAudioListener(listener);
  }

  /**
   * Needs setBackgroundService to have been called. The listener is unregistered before the UI is
   * cleared.
   */
  @Override
  public void unbindUI() {
    checkMainThread();
    backgroundService.unregisterAudioListener(listener);
    this.ui = null;
  }

  /**
   * Registers the listener without binding a UI; any state received while ui is null is dropped by
   * the early return in updateUi.
   */
  public void registerAudio() {
    backgroundService.registerAudioListener(listener);
  }

  public void resumeAudio() {
    backgroundService.playAudio();
  }

  public ListenableFuture<MediaPlayerState> pauseAudio() {
    return backgroundService.pauseAudio();
  }

  public void seekTo(int positionMsec) {
    backgroundService.seekToAudio(positionMsec);
  }

  public void toggleAudio() {
    backgroundService.playOrPauseAudio();
  }

  /**
   * Maps one state to UI calls: IDLE, LOADING, PREPARING and IN_ERROR each get their own view. Any
   * other base state must be PLAYING, or checkArgument throws IllegalArgumentException.
   */
  private void updateUi(MediaPlayerState value, Integer updatedPosition) {
    checkMainThread();
    checkNotNull(value);
    if (ui == null) {
      return;
    }
    if (value.baseState == BaseState.IDLE) {
      this.ui.showIdleState(value.defaultAudioId);
    } else if (value.baseState == BaseState.LOADING) {
      // Progress is reset to 0 so a loading track doesn't show the previous track's position.
      this.ui.setAudioProgress(0);
      this.ui.showLoading();
    } else if (value.baseState == BaseState.PREPARING) {
      this.ui.showPreparing();
    } else if (value.baseState == BaseState.IN_ERROR) {
      this.ui.showAudioErrorDialog();
    } else {
      checkArgument(value.baseState == BaseState.PLAYING);
      // While paused the UI offers the play control; while playing it offers pause.
      if (value.paused) {
        this.ui.showPlay();
      } else {
        this.ui.showPause();
      }

      // The title is stored as HTML, so it is parsed and flattened to plain text before display.
      @SuppressWarnings("deprecation")
      Spanned titleHtml = Html.fromHtml(value.currentAudioId.getTitleHtml());
      this.ui.updateTitle(titleHtml.toString());
      this.ui.updateAudioDuration(value.currentAudioId.getDurationMsec());
      // A null position leaves the progress as it was, so state-only updates don't reset it.
      if (updatedPosition != null) {
        this.ui.setAudioProgress(updatedPosition);
      }
    }
  }
}
