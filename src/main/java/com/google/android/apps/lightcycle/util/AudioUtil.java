/*
 * Plays one asset audio file at a time through a MediaPlayer while holding music-stream audio
 * focus. play() replaces the current track, and stop() releases the player and gives focus back. A
 * permanent focus loss calls stop(). The player and currentlyPlaying fields together track what is
 * playing.
 */
package com.google.android.apps.lightcycle.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Audio playback utility class.
 */
public class AudioUtil implements AudioManager.OnAudioFocusChangeListener {
  private static final String TAG = AudioUtil.class.getSimpleName();

  private MediaPlayer player = null;
  private String currentlyPlaying = null;

  private final Context context;
  private final AudioManager audioManager;

  public AudioUtil(Context context) {
    this.context = context;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public void play(String assetFileName) {
    // A repeat request for the track already playing is ignored; a null name never matches here.
    if (assetFileName != null && assetFileName.equals(currentlyPlaying)) {
      Log.d(TAG, "Track already playing: " + assetFileName);
      return;
    } else {
      Log.d(TAG, "Playing audio track: " + assetFileName);
    }

    // Focus is requested only when no player exists, since an existing player means focus is
    // already held.
    if (player != null) {
      player.stop();
      player.release();
    } else {
      // When focus is denied, nothing plays and the state is left unchanged.
      if (!requestAudioFocus()) {
        return;
      }
    }

    try {
      AssetFileDescriptor afd = context.getAssets().openFd(assetFileName);
      player = new MediaPlayer();
      try {
        player.setDataSource(
            afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      } finally {
        // The descriptor is closed whether or not setDataSource succeeds.
        afd.close();
      }
      player.prepare();
      player.start();
      currentlyPlaying = assetFileName;
    } catch (IOException ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
  }

  public void stop() {
    if (player != null) {
      player.stop();
      player.release();
      player = null;
      currentlyPlaying = null;
      abandonAudioFocus();
    }
  }

  private boolean requestAudioFocus() {
    return (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
  }

  private void abandonAudioFocus() {
    audioManager.abandonAudioFocus(this);
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Only a permanent loss stops playback; transient losses leave it running.
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      stop();
    }
  }
}
