package com.google.android.apps.cultural.ui.audio;

import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends the audio player's state to its listeners on the main thread: once for each change, and
 * periodically while the audio plays, so that progress bars follow it.
 */
public class MediaPlayerStateSender {

  /** Receives the player's state. */
  public interface MediaPlayerStateListener {

    /** What a listener serves: the player's UI, one column's metadata, or the service. */
    enum Type {
      UI,
      PER_COLUMN,
      SERVICE
    }

    /** Receives the state and the playback position in milliseconds, or null without a player. */
    void receiveState(MediaPlayerState value, Integer updatedPosition);

    Type getType();
  }

  static final long BROADCAST_INTERVAL_MILLIS = 500;

  private final MediaPlayerStateMachine stateMachine;
  private final Executor mainExecutor;
  private final ListeningScheduledExecutorService audioExecutor;
  private final Set<MediaPlayerStateListener> listeners = new CopyOnWriteArraySet<>();
  private ScheduledFuture<?> broadcast;

  public MediaPlayerStateSender(MediaPlayerStateMachine stateMachine, Executor mainExecutor,
      ListeningScheduledExecutorService audioExecutor) {
    this.stateMachine = stateMachine;
    this.mainExecutor = mainExecutor;
    this.audioExecutor = audioExecutor;
  }

  /** A player UI that comes back takes the place of the playback notification. */
  public void registerListener(MediaPlayerStateListener listener) {
    listeners.add(listener);
    if (listener.getType() == MediaPlayerStateListener.Type.UI) {
      stateMachine.removeNotification();
    }
  }

  public void unregisterListener(MediaPlayerStateListener listener) {
    listeners.remove(listener);
  }

  /**
   * Removes every listener of the type. Listeners don't tell their column, so those of all
   * columns of the exhibit go. When the player's UI goes, the audio that still plays gets its
   * notification, which opens the exhibit at the position.
   */
  public void unregisterAll(MediaPlayerStateListener.Type type, int position, boolean myExhibit) {
    for (MediaPlayerStateListener listener : listeners) {
      if (listener.getType() == type) {
        listeners.remove(listener);
      }
    }
    if (type == MediaPlayerStateListener.Type.UI) {
      stateMachine.addNotificationIfNotIdle(position, myExhibit);
    }
  }

  /** Sends the state to each listener on the main thread, and returns it. */
  public MediaPlayerState sendState(final MediaPlayerState state, final Integer position) {
    for (final MediaPlayerStateListener listener : listeners) {
      mainExecutor.execute(new Runnable() {
        @Override
        public void run() {
          listener.receiveState(state, position);
        }
      });
    }
    return state;
  }

  /** Sends the state periodically, for as long as the audio plays. */
  public void startBroadcastingState() {
    SharedExtraPreconditions.checkAudioThread();
    if (broadcast == null) {
      broadcast = audioExecutor.scheduleWithFixedDelay(new Runnable() {
        @Override
        public void run() {
          stateMachine.sendStateIfPlaying();
        }
      }, 0, BROADCAST_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }
  }

  public void stopBroadcastingState() {
    SharedExtraPreconditions.checkAudioThread();
    if (broadcast != null) {
      broadcast.cancel(false);
      broadcast = null;
    }
  }
}
