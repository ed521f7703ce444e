/*
 * Turns Android audio-focus changes into state machine calls. Each call is submitted as a task on
 * the audio executor rather than run in the callback. Regaining focus restores full volume.
 * Permanent loss stops playback, transient loss pauses it, and a loss that allows ducking lowers
 * the volume to MED_VOLUME. Any other code is only logged.
 */
package com.google.android.apps.cultural.ui.audio;

import android.media.AudioManager;
import android.util.Log;

import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * Manages Android Media player Focus. Focus changes are forwarded to the state machine on the
 * audio executor: losses pause or stop playback, ducking lowers the volume.
 */
class MediaPlayerFocusListener implements AudioManager.OnAudioFocusChangeListener {
  private final MediaPlayerStateMachine stateMachine;
  private final ListeningExecutorService audioExecutor;

  MediaPlayerFocusListener(
      MediaPlayerStateMachine stateMachine, ListeningExecutorService audioExecutor) {
    this.stateMachine = stateMachine;
    this.audioExecutor = audioExecutor;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      // Regaining focus only resets the volume; nothing here resumes a player that an earlier
      // transient loss paused.
      case AudioManager.AUDIOFOCUS_GAIN:
        audioExecutor.submit(new Runnable() {
          @Override
          public void run() {
            stateMachine.setVolume(MediaPlayerWrapper.MAX_VOLUME);
          }
        });
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        audioExecutor.submit(new Runnable() {
          @Override
          public void run() {
            stateMachine.receiveStop();
          }
        });
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        audioExecutor.submit(new Runnable() {
          @Override
          public void run() {
            stateMachine.setVolume(MediaPlayerWrapper.MED_VOLUME);
          }
        });
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        audioExecutor.submit(new Runnable() {
          @Override
          public void run() {
            stateMachine.receivePause();
          }
        });
        break;
      // Codes without a case, such as AUDIOFOCUS_GAIN_TRANSIENT, end up here and change no state.
      default:
        Log.d(
            "ci.MediaPlayerFocusListener", "Unexpected audio focus state change: " + focusChange);
    }
  }
}
