package com.google.android.apps.cultural.ui.audio;

import android.util.Log;

import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * A helper class to load audio from the {@link BackgroundService}, given an {@link
 * CellAudioData}.
 *
 * <p>Audio is loaded while the state machine is in its {@code LOADING} state. The load can be
 * stopped, and the result is sent back to the state machine only if the load is still current.
 */
public class MediaPlayerLoader {
  private static final String TAG = "ci.MediaPlayerLdr";

  private final MediaPlayerStateMachine stateMachine;
  private final BackgroundService backgroundService;
  private final ListeningExecutorService providerExecutor;
  private final ListeningExecutorService audioExecutor;

  private LoadCallback loadCallback;

  public MediaPlayerLoader(MediaPlayerStateMachine stateMachine, BackgroundService backgroundService,
      ListeningExecutorService providerExecutor, ListeningExecutorService audioExecutor) {
    this.stateMachine = stateMachine;
    this.backgroundService = backgroundService;
    this.providerExecutor = providerExecutor;
    this.audioExecutor = audioExecutor;
  }

  /**
   * Requires the audio thread and the IDLE state. Each call replaces loadCallback, so a result
   * from an earlier load is ignored when it arrives.
   */
  public void load(final CellAudioData audioId) {
    SharedExtraPreconditions.checkAudioThread();
    stateMachine.checkState(MediaPlayerState.BaseState.IDLE);

    LoadCallback loadCallback = new LoadCallback();
    this.loadCallback = loadCallback;

    // getAudio runs on the provider executor and returns its own future. Futures.dereference
    // flattens the nested future so the callback sees the final bytes.
    ListenableFuture<byte[]> audioData = Futures.dereference(providerExecutor.submit(
        new Callable<ListenableFuture<byte[]>>() {
          @Override
          public ListenableFuture<byte[]> call() throws Exception {
            return backgroundService.getAudio(
                audioId.getExhibitId(), audioId.getExhibitHash(), audioId.getUrl());
          }
        }));

    // Callbacks run on the audio executor, which each callback method checks.
    Futures.addCallback(audioData, loadCallback, audioExecutor);
  }

  /**
   * The future is not cancelled. It is only detached, so its later outcome reaches no one.
   */
  public void stop() {
    SharedExtraPreconditions.checkAudioThread();

    // Ensures that the future won't contact anybody if we're cancelled.
    loadCallback = null;
  }

  private class LoadCallback implements FutureCallback<byte[]> {
    @Override
    public void onFailure(Throwable t) {
      SharedExtraPreconditions.checkAudioThread();
      if (!(t instanceof CancellationException)) {
        Log.e(TAG, "Error Loading", t);

        // Only the current load reports to the state machine. A superseded load just logs.
        if (loadCallback == this) {
          stateMachine.receiveError();
          stateMachine.receiveStop();
        }
      }
      // We should treat this future as dead if it's passed in or out.
      if (loadCallback == this) {
        loadCallback = null;
      }
    }

    @Override
    public void onSuccess(byte[] data) {
      SharedExtraPreconditions.checkAudioThread();
      // Clearing after delivery makes this callback stale, so it acts at most once.
      if (loadCallback == this) {
        stateMachine.receiveDataLoaded(data);
        loadCallback = null;
      }
    }
  };
}
