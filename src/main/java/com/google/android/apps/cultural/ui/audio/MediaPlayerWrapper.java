/*
 * Owns at most one MediaPlayer for the state machine. prepare hands loaded bytes to a new player
 * and starts asynchronous preparation. play requests audio focus before starting. stop releases
 * the player and gives focus back. Completion and prepared callbacks, like the focus listener's,
 * are resubmitted to the audio executor instead of touching the state machine directly. A failure
 * while setting the data source is reported as an error followed by a stop, the same order the
 * loader uses for a failed load.
 */
package com.google.android.apps.cultural.ui.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.android.apps.cultural.util.IoUtils;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Wraps a {@link MediaPlayer}: prepares it from loaded audio data, plays it with audio focus, and
 * reports preparation, completion and errors back to the state machine.
 *
 * <p>All methods must be called on the audio executor.
 */
public class MediaPlayerWrapper {
  // Tags
  private static final String TAG = "ci.MediaWrapper";

  // Temp file data
  private static final String AUDIO_FILE_NAME = "ci-audio";
  private static final String AUDIO_FILE_EXTENSION = ".3gp";
  
  /**
   * Together with the encoded payload these form a data URI of the shape data:;base64,<payload>,
   * with no media type given.
   */
  private static final String DATA_SCHEME = "data:";
  private static final String BASE64_PREFIX = ";base64,";
  
  /**
   * Gains in the 0 to 1 range that MediaPlayer.setVolume takes; MED_VOLUME is the ducking level.
   */
  public static final float MAX_VOLUME = 1;
  public static final float MED_VOLUME = .5f;

  private final MediaPlayerStateMachine stateMachine;
  private final AudioManager audioManager;
  private final ListeningScheduledExecutorService audioExecutor;
  private final MediaPlayerFocusListener audioFocusListener;
  private final File cacheDir;

  /**
   * Null before the first prepare and after stop. seekTo, getPosition and setVolume accept null,
   * while play and pause require a prepared player.
   */
  private MediaPlayer mediaPlayer;

  private final MediaPlayer.OnCompletionListener onCompletionListener =
      new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          audioExecutor.submit(new Runnable() {
            @Override
            public void run() {
              stateMachine.receiveStop();
            }
          });
        }
      };

  /**
   * Token for the current preparation. stop and a finished callback clear it, so a prepared
   * callback from a released player no longer matches and is ignored.
   */
  private OnPreparedListener onPreparedListener;

  public MediaPlayerWrapper(MediaPlayerStateMachine stateMachine, AudioManager audioManager,
      ListeningScheduledExecutorService audioExecutor, File cacheDir) {
    this.stateMachine = stateMachine;
    this.audioManager = audioManager;
    this.audioExecutor = audioExecutor;
    this.cacheDir = cacheDir;

    this.audioFocusListener = new MediaPlayerFocusListener(this.stateMachine, this.audioExecutor);
  }

  public void prepare(byte[] data) {
    SharedExtraPreconditions.checkAudioThread();
    stateMachine.checkState(MediaPlayerState.BaseState.LOADING);

    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(onCompletionListener);
    if (Build.VERSION.SDK_INT <= 15) {
      // Older platforms get the audio through a temporary file instead of a data URI.
      FileOutputStream fileOutputStream = null;
      FileInputStream fileInputStream = null;
      File tmp = null;
      try {
        // The temp name is the prefix, a generated unique part and .3gp, inside cacheDir.
        tmp = File.createTempFile(AUDIO_FILE_NAME, AUDIO_FILE_EXTENSION, cacheDir);
        tmp.deleteOnExit();
        fileOutputStream = new FileOutputStream(tmp);
        fileOutputStream.write(data);
        fileInputStream = new FileInputStream(tmp);
        mediaPlayer.setDataSource(fileInputStream.getFD());
      } catch (IOException e) {
        Log.e(TAG, "Error setting temporary file as audio source." + Arrays.toString(data), e);
        stateMachine.receiveError();
        stateMachine.receiveStop();
        return;
      } finally {
        IoUtils.closeQuietly(fileOutputStream);
        IoUtils.closeQuietly(fileInputStream);
        if (tmp != null) { tmp.delete(); }
      }
    } else {
      // Newer platforms take the payload inline; n bytes become 4·ceil(n/3) characters, for
      // example 300 bytes become 400.
      try {
        // NO_WRAP keeps the payload on a single line.
        mediaPlayer.setDataSource(
            DATA_SCHEME + BASE64_PREFIX + Base64.encodeToString(data, Base64.NO_WRAP));
      } catch (IOException e) {
        Log.e(TAG, "Error setting data scheme as audio source." + Arrays.toString(data), e);
        stateMachine.receiveError();
        stateMachine.receiveStop();
        return;
      }
    }

    // A new listener for each prepare, so a callback belonging to an earlier player cannot match
    // the field.
    onPreparedListener = new OnPreparedListener();
    mediaPlayer.setOnPreparedListener(onPreparedListener);
    // Returns at once; the state machine advances only when onPrepared fires and its task still
    // finds this listener current.
    mediaPlayer.prepareAsync();
  }

  private class OnPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mp) {
      audioExecutor.submit(new Runnable() {
        @Override
        public void run() {
          if (onPreparedListener == OnPreparedListener.this) {
            // Clearing the token first means a repeated onPrepared reports preparation only once.
            onPreparedListener = null;
            stateMachine.receiveMediaPlayerPrepared();
          }
        }
      });
    }
  };

  public void play() {
    SharedExtraPreconditions.checkAudioThread();
    // Focus is requested on every play, including a resume after pause.
    int requestAudioFocusResult =
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);

    if (requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      // The readiness check and start happen only after focus is granted; on refusal the state
      // machine is told to stop instead.
      stateMachine.checkReadyToPlay();
      mediaPlayer.start();
    }else{
      Log.w(TAG, "Did not get audio focus");
      stateMachine.receiveStop();
    }
  }

  public void pause() {
    SharedExtraPreconditions.checkAudioThread();
    stateMachine.checkState(MediaPlayerState.BaseState.PLAYING);
    stateMachine.checkPaused(false);

    mediaPlayer.pause();
  }

  public void stop() {
    SharedExtraPreconditions.checkAudioThread();
    // Cleared before release so a queued onPrepared task becomes a no-op.
    onPreparedListener = null;

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }

    setVolume(MAX_VOLUME);
    // Focus is abandoned even when there was no player, since stop does no state check.
    audioManager.abandonAudioFocus(audioFocusListener);
  }

  public void seekTo(int posInMs) {
    SharedExtraPreconditions.checkAudioThread();
    if (mediaPlayer != null) {
      // Position is in milliseconds; the call is ignored when there is no player.
      mediaPlayer.seekTo(posInMs);
    }
  }
  
  public Integer getPosition() {
    SharedExtraPreconditions.checkAudioThread();
    // Returns null rather than 0 when there is no player, which is why the type is boxed.
    return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : null;
  }
  
  void setVolume(float volume) {
    SharedExtraPreconditions.checkAudioThread();
    if (mediaPlayer != null) {
      // The same gain is applied to both channels.
      mediaPlayer.setVolume(volume, volume);
    }
  }
}
