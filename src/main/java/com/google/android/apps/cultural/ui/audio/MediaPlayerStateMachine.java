package com.google.android.apps.cultural.ui.audio;

import android.media.AudioManager;
import android.util.Log;

import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Interface for Android's MediaPlayer and loading audio from a URL. Provides a
 * single {@link MediaPlayerState} object that keeps data about the current
 * playback status from anywhere in this class and through MediaPlayerWrapper
 * and MediaPlayerLoader.
 */
public class MediaPlayerStateMachine {
  private static final String TAG = "ci.MediaPlayerStateMachine";

  private static final Function <TransitionData, MediaPlayerState> NO_OP =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      // Returns the state unchanged. transition() still sends it to listeners.
      return input.stateMachine.state;
    }
  };

  private static final Function <TransitionData, MediaPlayerState> SET_DEFAULT_AUDIO_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      // A null id, as sent by receiveClearDefaultAudio, clears the default. The base state is
      // untouched, so current playback goes on.
      return input.stateMachine.state.setDefault(input.audioId);
    }
  };

  private static final Function <TransitionData, MediaPlayerState> LOAD_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      return input.stateMachine.load(input.audioId);
    }
  };

  private static final Function <TransitionData, MediaPlayerState> LOAD_DEFAULT_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      // Reached only when hasId is true, i.e. the START data carried a non-null defaultAudioId.
      return input.stateMachine.load(input.stateMachine.state.defaultAudioId);
    }
  };

  private static final Function <TransitionData, MediaPlayerState> START_PREPARING_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      // data comes from receiveDataLoaded. The wrapper is given the bytes before the state moves
      // to PREPARING.
      input.stateMachine.mediaPlayerWrapper.prepare(input.data);
      // The paused flag carries over, so a pause asked for while loading is honored once prepared.
      return input.stateMachine.state.set(MediaPlayerState.BaseState.PREPARING);
    }
  };

  private static final Function <TransitionData, MediaPlayerState> STOP_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      return input.stateMachine.stop();
    }
  };

  private static final Function <TransitionData, MediaPlayerState> STOP_AND_LOAD_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      // Read before stop(), whose resulting state has no current audio.
      CellAudioData oldAudio = input.stateMachine.state.currentAudioId;
      // load() starts from the stopped state, so the loader sees IDLE.
      MediaPlayerState result = input.stateMachine.state = input.stateMachine.stop();

      // Only load again when the selected audio has a different URL.
      if (!input.audioId.getUrl().equals(oldAudio.getUrl())) {
        // When the URLs match, the result stays the IDLE state from stop(), so reselecting audio
        // with the current URL stops it.
        result = input.stateMachine.load(input.audioId);
      }

      return result;
    }
  };

  /**
   * Used from PREPARING when prepared and not paused, and from PLAYING when paused. These are
   * exactly the two states checkReadyToPlay accepts.
   */
  private static final Function <TransitionData, MediaPlayerState> PLAY_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      input.stateMachine.mediaPlayerWrapper.play();
      // State is broadcast periodically only while audio actually plays. PAUSE_FUNCTION and stop()
      // end it.
      input.stateMachine.mediaPlayerStateSender.startBroadcastingState();
      return input.stateMachine.state.set(MediaPlayerState.BaseState.PLAYING)
          .set(false /* paused */);
    }
  };

  private static final Function <TransitionData, MediaPlayerState> PAUSE_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      // Base state stays PLAYING; only the paused flag changes.
      input.stateMachine.mediaPlayerWrapper.pause();
      input.stateMachine.mediaPlayerStateSender.stopBroadcastingState();
      return input.stateMachine.state.set(MediaPlayerState.BaseState.PLAYING)
          .set(true /* paused */);
    }
  };

  private static final Function <TransitionData, MediaPlayerState> SEEK_TO_FUNCTION =
      new Function <TransitionData, MediaPlayerState> () {
    @Override
    public MediaPlayerState apply(TransitionData input) {
      // Only receiveSeekTo fires SEEK_TO, so pos is set here. Base state and paused flag are left
      // as they are.
      input.stateMachine.mediaPlayerWrapper.seekTo(input.pos);
      return input.stateMachine.state;
    }
  };

  private final MediaPlayerLoader mediaPlayerLoader;
  private final MediaPlayerWrapper mediaPlayerWrapper;
  private final MediaPlayerStateSender mediaPlayerStateSender;
  private final MediaPlayerNotificationManager mediaPlayerNotificationManager;
  /**
   * Reassigned only in transition(), STOP_AND_LOAD_FUNCTION and setStateForTesting(). Every public
   * entry point asserts the audio thread, and the field has no other guard.
   */
  private MediaPlayerState state = new MediaPlayerState();

  public MediaPlayerStateMachine(
      BackgroundService backgroundService, AudioManager audioManager,
      Executor mainExecutor, ListeningExecutorService providerExecutor,
      ListeningScheduledExecutorService audioExecutor, File audioUrlCacheDirectory) {
    this.mediaPlayerLoader = new MediaPlayerLoader(
        this, backgroundService, providerExecutor, audioExecutor);
    this.mediaPlayerWrapper = new MediaPlayerWrapper(
        this, audioManager, audioExecutor, audioUrlCacheDirectory);
    this.mediaPlayerStateSender = new MediaPlayerStateSender(this, mainExecutor, audioExecutor);
    this.mediaPlayerNotificationManager = new MediaPlayerNotificationManager(backgroundService);
  }

  @VisibleForTesting
  MediaPlayerStateMachine(
      MediaPlayerWrapper mediaPlayer,
      MediaPlayerLoader mediaPlayerLoader,
      MediaPlayerNotificationManager mediaPlayerNotificationManager,
      Executor mainExecutor,
      ListeningScheduledExecutorService audioExecutor) {
    this.mediaPlayerWrapper = mediaPlayer;
    this.mediaPlayerLoader = mediaPlayerLoader;
    this.mediaPlayerStateSender = new MediaPlayerStateSender(this, mainExecutor, audioExecutor);
    this.mediaPlayerNotificationManager = mediaPlayerNotificationManager;
  }

  /**
   * For tests only.
   */
  @VisibleForTesting
  MediaPlayerStateMachine(
      MediaPlayerWrapper mediaPlayer,
      MediaPlayerLoader mediaPlayerLoader,
      MediaPlayerStateSender mediaPlayerStateSender,
      MediaPlayerNotificationManager mediaPlayerNotificationManager) {
    this.mediaPlayerWrapper = mediaPlayer;
    this.mediaPlayerLoader = mediaPlayerLoader;
    this.mediaPlayerStateSender = mediaPlayerStateSender;
    this.mediaPlayerNotificationManager = mediaPlayerNotificationManager;
  }

  /*
   * Common transition functions
   */
  private static
      Function <TransitionData, MediaPlayerState> to(final MediaPlayerState.BaseState base) {
    return new Function <TransitionData, MediaPlayerState> () {
      @Override
      public MediaPlayerState apply(TransitionData input) {
        return input.stateMachine.state.set(base);
      }
    };
  }

  private static Function <TransitionData, MediaPlayerState> toIdle() {
    return new Function <TransitionData, MediaPlayerState> () {
      @Override
      public MediaPlayerState apply(TransitionData input) {
        return input.stateMachine.state.set(MediaPlayerState.BaseState.IDLE)
            .set(false /* paused */);
      }
    };
  }

  private static Function <TransitionData, MediaPlayerState> toError() {
    return new Function <TransitionData, MediaPlayerState> () {
      @Override
      public MediaPlayerState apply(TransitionData input) {
        return input.stateMachine.state.set(MediaPlayerState.BaseState.IN_ERROR);
      }
    };
  }

  private static Function <TransitionData, MediaPlayerState> setPauseTo(final boolean pause) {
    return new Function <TransitionData, MediaPlayerState> () {
      @Override
      public MediaPlayerState apply(TransitionData input) {
        return input.stateMachine.state.set(pause);
      }
    };
  }


  /**
   * Class that captures a precondition to a transition.
   */
  @VisibleForTesting
  static class Precondition {
    /**
     * Together these four fields are the lookup key into the transition map. equals and hashCode
     * must use the same fields.
     */
    public final MediaPlayerState.BaseState baseState;
    public final boolean paused;
    public final boolean hasId;
    public final Trigger trigger;

    public Precondition(
        MediaPlayerState.BaseState baseState, boolean paused, boolean hasId, Trigger trigger) {
      this.baseState = Preconditions.checkNotNull(baseState);
      this.paused = paused;
      this.hasId = hasId;
      this.trigger = Preconditions.checkNotNull(trigger);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }

      if (!(obj instanceof Precondition)) {
        return false;
      }

      Precondition rhs = (Precondition) obj;
      // Enum fields compare by identity.
      return this.baseState == rhs.baseState
          && this.paused == rhs.paused
          && this.hasId == rhs.hasId
          && this.trigger == rhs.trigger;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(baseState, paused, hasId, trigger);
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append("Precondition")
          .append("[BaseState: ")
          .append(baseState)
          .append(" Paused: ")
          .append(paused)
          .append(" HasId: ")
          .append(hasId)
          .append(" Trigger: ")
          .append(trigger)
          .append("]")
          .toString();
    }
  }

  /**
   * Pairs a precondition with the function that calculates the new state.
   */
  private static class Transition {
    public final Precondition precondition;
    public final Function <TransitionData, MediaPlayerState> function;

    public Transition(
        Precondition precondition, Function <TransitionData, MediaPlayerState> function) {
      this.precondition = Preconditions.checkNotNull(precondition);
      this.function = Preconditions.checkNotNull(function);
    }
  }

  /**
   * Wrapper to avoid too many function arguments.
   */
  private static class TransitionData {
    public final MediaPlayerStateMachine stateMachine;
    public final CellAudioData audioId;
    /**
     * Boxed so it can be null for triggers that carry no position.
     */
    public final Integer pos;
    public final byte[] data;

    public TransitionData(
        MediaPlayerStateMachine stateMachine, CellAudioData audioId, Integer pos, byte[] data) {
      this.stateMachine = Preconditions.checkNotNull(stateMachine);
      this.audioId = audioId;
      this.pos = pos;
      this.data = data;
    }

    public TransitionData(MediaPlayerStateMachine stateMachine, CellAudioData audioId) {
      this(stateMachine, audioId, null /* Integer */, null /* byte[] */);
    }

    public TransitionData(MediaPlayerStateMachine stateMachine) {
      this(stateMachine, null /* CellAudioData */, null /* Integer */, null /* byte[] */);
    }
  }

  /**
   * State transition table.
   */
  private static final Map <Precondition, Function <TransitionData, MediaPlayerState>>
      transitionMap = createTransitionMap(createTransitionList());

  /**
   * Builds the transition list (static final initializer helper). Each entry maps a base state,
   * the paused flag, whether an audio id is given and a trigger to the function that computes
   * the new state. A null paused or hasId value matches both true and false.
   *
   * @return list of transitions
   */
  private static final List <Transition> createTransitionList() {
    // Every function constant used in this table is declared above the transition map. Static
    // fields initialize in textual order, so a constant moved below it would still be null here,
    // Transition's checkNotNull would throw, and the class would fail to initialize.
    return ImmutableList.<Transition>builder()
        // From idle we can set the default audio, load a selected audio, or load the default
        // audio on start if one is given.
        .addAll(
            t(MediaPlayerState.BaseState.IDLE, Trigger.SET_DEFAULT_AUDIO,
                SET_DEFAULT_AUDIO_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.IDLE, Trigger.AUDIO_SELECTION, LOAD_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.IDLE, null /* paused */, false /* hasId */, Trigger.START,
                NO_OP))
        .addAll(
            t(MediaPlayerState.BaseState.IDLE, null /* paused */, true /* hasId */, Trigger.START,
                LOAD_DEFAULT_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.IDLE, null /* paused */, false /* hasId */,
                Trigger.START_OR_PAUSE, NO_OP))
        .addAll(
            t(MediaPlayerState.BaseState.IDLE, null /* paused */, true /* hasId */,
                Trigger.START_OR_PAUSE, LOAD_DEFAULT_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.IDLE, Trigger.PAUSE, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IDLE, Trigger.STOP, toIdle()))
        .addAll(t(MediaPlayerState.BaseState.IDLE, Trigger.ERROR, toError()))

        // We can set the default audio or need to load audio. The loaded data
        // takes us to PREPARING. We can also stop.
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, Trigger.SET_DEFAULT_AUDIO,
                SET_DEFAULT_AUDIO_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, Trigger.AUDIO_SELECTION, STOP_AND_LOAD_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, Trigger.START,
                setPauseTo(false /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, false /* paused */, null /* hasId */,
                Trigger.START_OR_PAUSE, setPauseTo(true /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, true /* paused */, null /* hasId */,
                Trigger.START_OR_PAUSE, setPauseTo(false /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, Trigger.PAUSE, setPauseTo(true /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, Trigger.SEEK_TO, NO_OP))
        .addAll(
            t(MediaPlayerState.BaseState.LOADING, Trigger.DATA_LOADED, START_PREPARING_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.LOADING, Trigger.STOP, STOP_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.LOADING, Trigger.ERROR, toError()))

        // Preparing can get a new selection, which stops the old audio and loads the new one.
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, Trigger.SET_DEFAULT_AUDIO,
                SET_DEFAULT_AUDIO_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, Trigger.AUDIO_SELECTION,
                STOP_AND_LOAD_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, Trigger.START,
                setPauseTo(false /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, false /* paused */, null /* hasId */,
                Trigger.START_OR_PAUSE, setPauseTo(true /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, true /* paused */, null /* hasId */,
                Trigger.START_OR_PAUSE, setPauseTo(false /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, Trigger.PAUSE, setPauseTo(true /* pause */)))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, Trigger.SEEK_TO, SEEK_TO_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, false /* paused */, null /* hasId */,
                Trigger.MEDIA_PLAYER_PREPARED, PLAY_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, true /* paused */, null /* hasId */,
                Trigger.MEDIA_PLAYER_PREPARED, to(MediaPlayerState.BaseState.PLAYING)))
        .addAll(
            t(MediaPlayerState.BaseState.PREPARING, Trigger.STOP, STOP_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PREPARING, Trigger.ERROR, toError()))

        // Playing toggles between playing and paused, and can seek, stop or switch audio.
        .addAll(
            t(MediaPlayerState.BaseState.PLAYING, Trigger.SET_DEFAULT_AUDIO,
                SET_DEFAULT_AUDIO_FUNCTION))
        .addAll(
            t(MediaPlayerState.BaseState.PLAYING, Trigger.AUDIO_SELECTION,
                STOP_AND_LOAD_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, false /* paused */, null /* hasId */,
            Trigger.START, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, true /* paused */, null /* hasId */,
            Trigger.START, PLAY_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, false /* paused */, null /* hasId */,
            Trigger.START_OR_PAUSE, PAUSE_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, true /* paused */, null /* hasId */,
            Trigger.START_OR_PAUSE, PLAY_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, false /* paused */, null,
            Trigger.PAUSE, PAUSE_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, true /* paused */, null,
            Trigger.PAUSE, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, Trigger.SEEK_TO, SEEK_TO_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, Trigger.STOP, STOP_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.PLAYING, Trigger.ERROR, toError()))

        // Once in error state, only handle a stop to get out of error state
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.AUDIO_SELECTION, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.SET_DEFAULT_AUDIO, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.START, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.START_OR_PAUSE, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.PAUSE, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.STOP, STOP_FUNCTION))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.DATA_LOADED, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.MEDIA_PLAYER_PREPARED, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.SEEK_TO, NO_OP))
        .addAll(t(MediaPlayerState.BaseState.IN_ERROR, Trigger.ERROR, NO_OP))
        .build();
  }

  /**
   * Convert the transition list to a transition map (static final initializer helper).
   *
   * @param transitions is the list of transitions.
   * @return a Map version of the table.
   * @throws IllegalArgumentException if we have a duplicate key in the transition table.
   */
  private static Map <Precondition, Function <TransitionData, MediaPlayerState>> createTransitionMap(
      List <Transition> transitions) {
    // ImmutableMap.Builder.build() throws IllegalArgumentException when two entries share a
    // precondition, so a duplicate row in the list fails class initialization.
    ImmutableMap.Builder <Precondition, Function <TransitionData, MediaPlayerState>>
        builder = ImmutableMap.builder();
    Set <Transition> innerMap = Sets.newHashSet();
    for (Transition t : transitions) {
      Preconditions.checkArgument(!innerMap.contains(t.precondition),
          new StringBuilder().append("Duplicate precondition: ").append(t.precondition).toString());
      builder.put(t.precondition, t.function);
    }

    return builder.build();
  }

  /**
   * For the transition list initializer, when we specify what kinds of preconditions meet a
   * transition, we often have fields that can meet either value true or value false. If the
   * option is given as null, return the list of these 2 possible options.
   *
   * @param isTrue is the precondition for a bool, which can be null, true or false.
   * @return a list of the bools that go to the precondition. If the precondition is a always-true
   *     or always-false precondition, the list should just contain one value.
   */
  private static List <Boolean> optionalToAll(Boolean isTrue) {
    // For example, t(X, null, null, T, f) yields four transitions and t(X, false, null, T, f)
    // yields two.
    return isTrue == null
        ? ImmutableList.of(false, true)
        : ImmutableList.of(isTrue);
  }

  /**
   * Helper to help create transition list. Makes a list of transitions that match both values
   * of paused and hasId.
   *
   * @param baseState - base state
   * @param trigger - the trigger to send the state to a new state
   * @param function - the function that transitions a state
   * @return a list of transitions.
   */
  private static List <Transition> t(
      MediaPlayerState.BaseState baseState, Trigger trigger,
      Function <TransitionData, MediaPlayerState> function) {
    // Null paused and hasId make this row apply to every flag combination for the base state and
    // trigger.
    return t(baseState, null, null, trigger, Preconditions.checkNotNull(function));
  }

  /**
   * Helper to help create transition list. Makes a list of transitions. If paused or hasId is
   * null, then it means "apply for both values of paused / hasId."
   *
   * @param baseState     - base state
   * @param paused        - Whether or not it's paused
   * @param hasId         - Whether or not there is a current id
   * @param trigger       - the trigger that sends the state to a new state
   * @param function      - the function that transitions a state
   * @return a list of transitions.
   */
  private static List <Transition> t(
      MediaPlayerState.BaseState baseState, Boolean paused, Boolean hasId, Trigger trigger,
      Function <TransitionData, MediaPlayerState> function) {
    ImmutableList.Builder <Transition> result = ImmutableList.builder();
    // One transition per (paused, hasId) combination, all sharing the same function.
    for (Precondition p : p(baseState, paused, hasId, trigger)) {
      result.add(new Transition(p, Preconditions.checkNotNull(function)));
    }

    return result.build();
  }

  /**
   * Helper to help create transition list. Makes a list of preconditions. If paused or hasId is
   * null, then it means "apply for both values of paused / hasId."
   *
   * @param baseState     - base state
   * @param paused        - Whether or not it's paused
   * @param hasId         - Whether or not there is a current id
   * @param trigger       - the trigger that sends the state to a new state
   * @return a list of preconditions.
   */
  @VisibleForTesting
  static List <Precondition> p(
      MediaPlayerState.BaseState baseState, Boolean paused, Boolean hasId, Trigger trigger) {
    ImmutableList.Builder <Precondition> result = ImmutableList.builder();
    for (Boolean fromPaused : optionalToAll(paused)) {
      for (Boolean fromHasId : optionalToAll(hasId)) {
        result.add(new Precondition(baseState, fromPaused, fromHasId, trigger));
      }
    }

    return result.build();
  }

  //////////////////////////////////////////////
  // Diagnostic: check state
  //////////////////////////////////////////////

  /**
   * Check to make sure we are in the expected paused state
   *
   * @param paused the expected paused flag
   */
  public void checkPaused(boolean paused) {
    // Throws IllegalStateException on mismatch. The message shows the whole state.
    Preconditions.checkState(paused == state.paused,
               new StringBuilder().append("Wrong pause; expected: ").append(paused)
               .append(" actual: ").append(state).toString());
  }

  /**
   * Verify that we are in the expected base state
   *
   * @param baseState the expected base state
   */
  public void checkState(MediaPlayerState.BaseState baseState) {
    Preconditions.checkState(baseState == state.baseState,
               new StringBuilder().append("Wrong state; expected: ").append(baseState)
               .append(" actual: ").append(state).toString());
  }

  /**
   * Make sure the state is ready to play
   */
  public void checkReadyToPlay() {
    // These are the two preconditions whose transition runs PLAY_FUNCTION.
    Preconditions.checkState(
        (MediaPlayerState.BaseState.PREPARING == state.baseState && !state.paused) ||
        (MediaPlayerState.BaseState.PLAYING == state.baseState && state.paused),
        new StringBuilder().append("Wrong state; expected prepared and not paused, or playing " +
                                   "and paused, but was ").append(state)
                                   .toString());
  }

  // For tests: read or replace the current state.
  @VisibleForTesting
  MediaPlayerState getStateForTesting() {
    SharedExtraPreconditions.isTestThread();
    return state;
  }

  @VisibleForTesting
  void setStateForTesting(MediaPlayerState state) {
    SharedExtraPreconditions.isTestThread();
    this.state = state;
  }

  // For tests: check the kind of object I get with a given 'Precondition'.
  @VisibleForTesting
  Function <TransitionData, MediaPlayerState> getFunctionForTesting(
      Precondition precondition) {
    SharedExtraPreconditions.isTestThread();
    return transitionMap.get(precondition);
  }

  //////////////////////////////////////////////
  // State transition
  //////////////////////////////////////////////

  // Looks up the transition function for the current state and the given trigger, applies it
  // and returns the previous state. Unknown combinations fall back to stopping.
  private MediaPlayerState transition(Trigger trigger) {
    return transition(trigger, new TransitionData(this));
  }

  private MediaPlayerState transition(Trigger trigger, TransitionData data) {
    // hasId is whether this trigger carries an audio id, not whether one is current. For START and
    // START_OR_PAUSE it means a default audio is set.
    Function <TransitionData, MediaPlayerState> newStateFunction =
        transitionMap.get(new Precondition(
          data.stateMachine.state.baseState, data.stateMachine.state.paused,
          data.audioId != null, trigger));

    // Pairs missing from the table fall back to a full stop, for example DATA_LOADED while
    // PLAYING, MEDIA_PLAYER_PREPARED while LOADING, or SEEK_TO while IDLE.
    if (newStateFunction == null) {
      Log.e(TAG, new StringBuilder().append("Unexpected trigger ").append(trigger)
            .append(" in state ").append(state).toString());
      newStateFunction = STOP_FUNCTION;
    }

    // Kept because the function returns the next state and callers get the previous one back.
    MediaPlayerState oldState = state;
    state = newStateFunction.apply(data);

    // Always send the state as part of the transition
    sendState();
    return oldState;
  }

  private MediaPlayerState load(CellAudioData audioId) {
    // Loading starts before the state changes. The returned state is only assigned by
    // transition().
    mediaPlayerLoader.load(audioId);
    // Loading moves us to LOADING with the given audio as the current one.
    return state.set(MediaPlayerState.BaseState.LOADING).setCurrent(audioId);
  }

  private MediaPlayerState stop() {
    // Tears down the loader, player, broadcaster and foreground notification whatever the current
    // state. This lets it serve every STOP entry and the fallback for unknown triggers.
    mediaPlayerLoader.stop();
    mediaPlayerWrapper.stop();
    mediaPlayerStateSender.stopBroadcastingState();
    mediaPlayerNotificationManager.stopServiceForeground();
    return state.set(MediaPlayerState.BaseState.IDLE)
        .set(false /* paused */)
        .setCurrent(null /* audio */);
  }

  //////////////////////////////////////////////
  // Hooks to the outside world
  //////////////////////////////////////////////

  /**
   * Set the default audio id, which is loaded on start when nothing else is selected.
   *
   * @param audioId the default audio
   * @return the old state
   */
  public MediaPlayerState receiveSetDefaultAudio(CellAudioData audioId) {
    SharedExtraPreconditions.checkAudioThread();
    return transition(Trigger.SET_DEFAULT_AUDIO, new TransitionData(this, audioId));
  }

  /**
   * Clear the default audio
   *
   * @return the old state
   */
  public MediaPlayerState receiveClearDefaultAudio() {
    SharedExtraPreconditions.checkAudioThread();
    // No audio id is passed, so SET_DEFAULT_AUDIO_FUNCTION sets the default to null.
    return transition(Trigger.SET_DEFAULT_AUDIO);
  }

  /**
   * Select a new audio id
   *
   * @param audioId the selected audio
   * @return the old state
   */
  public MediaPlayerState receiveSelectAudio(CellAudioData audioId) {
    SharedExtraPreconditions.checkAudioThread();

    logAudio(63, audioId);
    return transition(Trigger.AUDIO_SELECTION, new TransitionData(this, audioId));
  }

  /**
   * Start from IDLE or a paused state only. Won't play while loading because you have to get
   * to the prepared state to start play.
   *
   * @return the old state
   */
  public MediaPlayerState receiveStart() {
    SharedExtraPreconditions.checkAudioThread();
    // From IDLE with no default set, START maps to NO_OP. In LOADING and PREPARING it only clears
    // the paused flag.
    logAudio(65, state.defaultAudioId);
    return transition(Trigger.START, new TransitionData(this, state.defaultAudioId));
  }

  public MediaPlayerState receiveStartOrPause() {
    SharedExtraPreconditions.checkAudioThread();
    logAudio(67, state.defaultAudioId);
    // In LOADING and PREPARING this only flips the paused flag; in PLAYING it pauses or plays.
    return transition(Trigger.START_OR_PAUSE, new TransitionData(this, state.defaultAudioId));
  }

  public MediaPlayerState receivePause() {
    SharedExtraPreconditions.checkAudioThread();
    CulturalEasyTracker.getInstance().logEvent(69);
    // A second PAUSE while PLAYING and paused is a no-op.
    return transition(Trigger.PAUSE);
  }

  /**
   * Stop. stops from any state and doesn't throw an error if you can't stop.
   *
   * @return the old state
   */
  public MediaPlayerState receiveStop() {
    SharedExtraPreconditions.checkAudioThread();
    // STOP has a row in every base state. From IDLE it only resets the paused flag.
    return transition(Trigger.STOP);
  }

  /**
   * @return the old state
   */
  public MediaPlayerState receiveError() {
    SharedExtraPreconditions.checkAudioThread();
    // From any state but IN_ERROR this moves to IN_ERROR. There, every trigger except STOP is a
    // no-op.
    return transition(Trigger.ERROR);
  }

  /**
   * @return the old state
   */
  public MediaPlayerState receiveDataLoaded(byte[] data) {
    SharedExtraPreconditions.checkAudioThread();
    // Only LOADING prepares the bytes. IN_ERROR ignores them, and other states have no row, so
    // they fall back to stop.
    return transition(Trigger.DATA_LOADED, new TransitionData(this, null, null, data));
  }

  /**
   * @return the old state
   */
  public MediaPlayerState receiveMediaPlayerPrepared() {
    SharedExtraPreconditions.checkAudioThread();
    // Handled only in PREPARING and IN_ERROR; elsewhere it falls back to stop.
    return transition(Trigger.MEDIA_PLAYER_PREPARED);
  }

  /**
   * @return the old state
   */
  public MediaPlayerState receiveSeekTo(int posMSec) {
    SharedExtraPreconditions.checkAudioThread();
    CulturalEasyTracker.getInstance().logEvent(70);
    // LOADING and IN_ERROR ignore the seek. IDLE has no row, so it stops.
    return transition(Trigger.SEEK_TO, new TransitionData(this, null, posMSec, null));
  }

  /**
   * If we are playing, and not paused, send the state. Otherwise stop broadcasting the state.
   *
   * @return the result of sending the state, or null if we are not playing or are paused
   */
  public MediaPlayerState sendStateIfPlaying() {
    SharedExtraPreconditions.checkAudioThread();
    // Returns null and stops periodic broadcasting for every other state, including PLAYING while
    // paused.
    if (MediaPlayerState.BaseState.PLAYING == state.baseState && !state.paused) {
      return sendState();
    } else {
      mediaPlayerStateSender.stopBroadcastingState();
      return null;
    }
  }

  /**
   * Sends the current state and playback position to the listeners.
   */
  public MediaPlayerState sendState() {
    SharedExtraPreconditions.checkAudioThread();
    // The position is read from the wrapper on every send.
    return mediaPlayerStateSender.sendState(state, mediaPlayerWrapper.getPosition());
  }

  public void setVolume(float volume) {
    SharedExtraPreconditions.checkAudioThread();
    mediaPlayerWrapper.setVolume(volume);
  }

  //////////////////////////////////////////////
  // Listeners
  //////////////////////////////////////////////

  /**
   * Add a listener for state updates.
   *
   * @param  listener is the receiver to register
   * @return the current state
   */
  public MediaPlayerState registerListener(MediaPlayerStateSender.MediaPlayerStateListener listener) {
    SharedExtraPreconditions.checkAudioThread();
    mediaPlayerStateSender.registerListener(listener);
    return state;
  }

  public MediaPlayerState unregisterAllListeners(
      MediaPlayerStateSender.MediaPlayerStateListener.Type type, int position, boolean myExhibit) {
    SharedExtraPreconditions.checkAudioThread();
    mediaPlayerStateSender.unregisterAll(type, position, myExhibit);
    return state;
  }

  /**
   * Take an item out of the list of listeners.
   * @param  listener is the receiver to unregister
   * @return the current state
   */
  public MediaPlayerState unregisterListener(
      MediaPlayerStateSender.MediaPlayerStateListener listener) {
    SharedExtraPreconditions.checkAudioThread();
    mediaPlayerStateSender.unregisterListener(listener);
    return state;
  }

  public void addNotificationIfNotIdle(int pos, boolean myExhibit) {
    SharedExtraPreconditions.checkAudioThread();
    // Requires not paused as well, so a paused PLAYING, LOADING or PREPARING state adds no
    // notification.
    if (MediaPlayerState.BaseState.IDLE != state.baseState && !state.paused) {
      mediaPlayerNotificationManager.startServiceForeground(state.currentAudioId, pos,
          myExhibit);
    }
  }

  public void removeNotification() {
    SharedExtraPreconditions.checkAudioThread();
    mediaPlayerNotificationManager.stopServiceForeground();
  }

  private void logAudio(int eventId, CellAudioData audioData) {
    // Without audio data the event is logged with no exhibit, URL or position.
    if (audioData == null) {
      CulturalEasyTracker.getInstance().logEvent(eventId);
    } else {
      CulturalEasyTracker.getInstance().logEvent(
          eventId, audioData.getExhibitId(), audioData.getUrl(), audioData.getPositionForLogs());
    }
  }

  /**
   * Describes the trigger that causes a transition.
   *
   * Note: tests also reference this enum.
   */
  @VisibleForTesting
  enum Trigger {
    /**
     * Every trigger has a row for IN_ERROR, but not for other base states. Missing pairs fall back
     * to stop.
     */
    AUDIO_SELECTION,
    SET_DEFAULT_AUDIO,
    START,
    START_OR_PAUSE,
    PAUSE,
    STOP,
    DATA_LOADED,
    MEDIA_PLAYER_PREPARED,
    SEEK_TO,
    ERROR
  }
}
