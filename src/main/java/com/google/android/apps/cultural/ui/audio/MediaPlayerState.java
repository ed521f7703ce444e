package com.google.android.apps.cultural.ui.audio;

import com.google.android.apps.cultural.content.CellAudioData;

/**
 * The state of the MediaPlayerWrapper. This is an immutable object, and changes are made by copying
 * it and adding in new details.
 */
public class MediaPlayerState {
  /** The possible base states */
  public static enum BaseState {
    /** The state machine is in its default state, not loading and not playing. */
    IDLE,
    /** The state machine is looking for the audio data and won't accept additional data. */
    LOADING,
    /** The state machine is preparing for the audio data and won't accept additional data. */
    PREPARING,
    /** The state machine is playing audio data. */
    PLAYING,

    /**
     * State machine is in an error state.
     */
    IN_ERROR
  }

  /** The sub-state of the current BaseState */
  public final BaseState baseState;

  /** The default ID to attempt to play if none is queued or preempted. */
  public final CellAudioData defaultAudioId;

  /** The audio ID that we will attempt to fetch */
  public final CellAudioData currentAudioId;

  /** Whether playback is paused. */
  public final boolean paused;

  /** Creates a new state object with default initial values. */
  public MediaPlayerState() {
    // Starts idle and unpaused, with no default or current audio.
    baseState = BaseState.IDLE;
    paused = false;
    defaultAudioId = null;
    currentAudioId = null;
  }

  /**
   * This constructor sets every field and is used only by the copying setters below.
   */
  private MediaPlayerState(BaseState baseState, boolean paused,
      CellAudioData defaultAudioId, CellAudioData currentAudioId) {
    this.baseState = baseState;
    this.paused = paused;
    this.defaultAudioId = defaultAudioId;
    this.currentAudioId = currentAudioId;
  }

  /**
   * Each setter returns a new copy with one field changed and never modifies the receiver. A held
   * reference therefore stays a stable snapshot.
   */
  public MediaPlayerState set(BaseState baseState) {
    return new MediaPlayerState(baseState, paused, defaultAudioId, currentAudioId);
  }

  public MediaPlayerState set(boolean paused) {
    return new MediaPlayerState(baseState, paused, defaultAudioId, currentAudioId);
  }

  public MediaPlayerState setDefault(CellAudioData defaultAudioId) {
    return new MediaPlayerState(baseState, paused, defaultAudioId, currentAudioId);
  }

  public MediaPlayerState setCurrent(CellAudioData currentAudioId) {
    return new MediaPlayerState(baseState, paused, defaultAudioId, currentAudioId);
  }
}
