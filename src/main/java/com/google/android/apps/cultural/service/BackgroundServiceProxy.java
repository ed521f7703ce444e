package com.google.android.apps.cultural.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.PartnerOverviewData;
import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.cultural.ui.audio.MediaPlayerState;
import com.google.android.apps.cultural.ui.audio.MediaPlayerStateSender;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.apps.cultural.util.SilentFeedbackHelper;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.android.libraries.location.beacon.visitor.ProximityCallback;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protos.micro.cultural;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * A thin wrapper around the background service. BackgroundServiceProxy manages the connection
 * between this client and the service by maintaining required state. Communication must be made
 * with {@link BackgroundService} to obtain data.
 *
 * <p>Usage of this class:
 * <ol>
 * <li>Initially it must be set up with a reference to an activity when the activity
 * starts, by using {@link BackgroundServiceProxy#bind(Context)}. Alternatively it can be set up
 * through {@link BackgroundServiceProxy#bind(Context, Context)} where  the first parameter is
 * used to bind the service, and the second one is used for the SilentFeedbackHelper.
 * <li>When the service is set up and ready to be used, make calls; e.g. {@code
 * proxy.getExhibitList()}
 * <li>When no longer required, the service must be detached by using
 * {@link BackgroundServiceProxy#unbind(Context)}
 * <li>When an async call is made, an error may occur in processing it asynchronously. Such errors
 * are logged through {@link SilentFeedbackHelper} internally.
 * </ol>
 *
 */
public class BackgroundServiceProxy {
  private static final String TAG = "ci.BackgroundServiceProxy";
  private static final boolean DEBUG = false;
  private final ListeningExecutorService providerExecutor;
  private final ListeningExecutorService audioExecutor;
  private final ListeningExecutorService bleExecutor;
  private final Executor mainThreadExecutor;
  private final AndroidPreferences androidPreferences;

  /**
   * Non-null from bind until clearService completes. Its identity marks which bind a connected
   * notification belongs to.
   */
  private BackgroundServiceConnection connection;
  /**
   * The service is null until the connected notification reaches the main thread, and again after
   * clearService.
   */
  private BackgroundService service;
  /**
   * Calls made before the service connects. They are drained in order by setService and discarded
   * by clearService.
   */
  private final List<Runnable> pendingRequests = Lists.newArrayList();
  private SilentFeedbackHelper feedbackUtil;

  public BackgroundServiceProxy(
      Executor mainThreadExecutor,
      ListeningExecutorService providerExecutor,
      ListeningExecutorService audioExecutor,
      ListeningExecutorService bleExecutor,
      AndroidPreferences androidPreferences) {
    this.mainThreadExecutor = mainThreadExecutor;
    this.providerExecutor = providerExecutor;
    this.audioExecutor = audioExecutor;
    this.bleExecutor = bleExecutor;
    this.androidPreferences = androidPreferences;
  }

  public BackgroundServiceProxy(CulturalApplication culturalApp) {
    this(
        culturalApp.getMainExecutor_2(),
        culturalApp.getProviderExecutor(),
        culturalApp.getAudioExecutor(),
        culturalApp.getBleExecutor(),
        culturalApp.getAndroidPreferences());
  }

  /**
   * Binds the {@link BackgroundService}.
   */
  public void bind(Context context) {
    // The single-argument form gives the feedback helper the application's context rather than the
    // context used for binding.
    bind(context, CulturalApplication.get(context).getApplicationContext());
  }

  /**
   * Binds the {@link BackgroundService}. The first parameter is used to bind the service, and the
   * second one is used for the feedbackUtil.
   */
  void bind(Context context, Context applicationContext) {
    // bind, unbind, setService and clearService all assert the main thread, so connection, service
    // and pendingRequests change on that thread only. Calling bind twice without an unbind in
    // between fails the connection check below.
    ExtraPreconditions.checkMainThread();
    Preconditions.checkState(connection == null, "Connection already set");
    Log.i(TAG, "#bind request");
    // Each bind gets a fresh connection object. setService compares identities, so a late callback
    // from an older connection can be told apart and ignored.
    connection = new BackgroundServiceConnection();
    feedbackUtil = new SilentFeedbackHelper(applicationContext, androidPreferences);

    // Create the service if it already doesn't exist.
    context.startService(new Intent(context, BackgroundService.class));
    // Bind the service.
    context.bindService(
        new Intent(context, BackgroundService.class), connection,
        Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
  }

  /**
   * Unbinds from the {@link BackgroundService}.
   */
  public void unbind(Context context) {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkState(connection != null, "Connection not set");
    // providerExecutor is used to wait until all scheduled BackgroundService calls finish.
    providerExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            // clearService asserts the main thread, so the provider task only posts the work back
            // to it instead of clearing here.
            requestClearServiceInMainThread(context);
          }
        });
  }

  /** Called when the connection to the service is set up. */
  private void setService(BackgroundServiceConnection callingConnection, BackgroundService service) {
    ExtraPreconditions.checkMainThread();
    // Discard stale connection notification. This situation can happen, e.g., when unbind()
    // is called and bind() is called right after that, etc.
    if (callingConnection != connection) {
      Log.i(TAG, "#setService - skipped " + callingConnection + " " + connection);
      return;
    }
    // A second connected notification on the current connection without a clearService in between
    // fails here.
    Preconditions.checkState(this.service == null);
    Log.i(TAG, "#setService - pending " + pendingRequests.size());
    this.service = service;
    // Queued requests run in the order they were made. service is assigned first, so each one sees
    // a non-null service when callWhenBound runs.
    for (Runnable runnable : pendingRequests) {
      runnable.run();
    }
    // The list is cleared only after the loop. callWhenBound never adds to it, so the iteration is
    // not disturbed.
    pendingRequests.clear();
  }

  private void requestClearServiceInMainThread(final Context context) {
    SharedExtraPreconditions.checkProviderThread();
    mainThreadExecutor.execute(new Runnable() {
      @Override
      public void run() {
        clearService(context);
      }
    });
  }

  /** Unbinds the service and drops the connection state. */
  private void clearService(Context context) {
    ExtraPreconditions.checkMainThread();
    // The feedback helper is dropped even when no service was ever connected. makeCall and
    // callWhenBound use it, so bind must run again before further calls.
    feedbackUtil = null;
    // If the service never connected, the connection is still unbound and cleared below.
    if (service == null) {
      Log.w(TAG, "#clearService - service not connected");
    }

    // Discards all pending requests.
    if (!pendingRequests.isEmpty()) {
      Log.w(TAG, "#clearService: there are pending requests " + pendingRequests.size());
      pendingRequests.clear();
    }
    try {
      // Android throws IllegalArgumentException for a connection it does not know as bound. That
      // case is logged here rather than rethrown.
      context.unbindService(connection);
    } catch (IllegalArgumentException iae) {
      Log.w(TAG, "Service did not unbind cleanly", iae);
    }
    service = null;
    connection = null;
  }

  /** Proxy call. Read the API description from {@link BackgroundService#getExhibit}. */
  public ListenableFuture<ExhibitData> getExhibit(
      final String exhibitId, final String hash, final boolean myExhibit) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<ExhibitData>>() {
          @Override
          public ListenableFuture<ExhibitData> call() throws Exception {
            return service.getExhibit(exhibitId, hash, myExhibit);
          }
        });
  }

  /** Proxy call. Read the API description from {@link BackgroundService#getExhibitList}. */
  public ListenableFuture<ExhibitListData> getExhibitList() {
    // A null token is passed through unchanged to the service.
    return getExhibitList(null);
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getExhibitList(byte[])}.
   */
  public ListenableFuture<ExhibitListData> getExhibitList(final byte[] token) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<ExhibitListData>>() {
          @Override
          public ListenableFuture<ExhibitListData> call() throws Exception {
            return service.getExhibitList(token);
          }
        });
  }

  /** Proxy call. Calls {@link BackgroundService#getMyExhibits}. */
  public ListenableFuture<ExhibitListData> getMyExhibits() {
    return getMyExhibits(null);
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getMyExhibits(byte[])}.
   */
  public ListenableFuture<ExhibitListData> getMyExhibits(final byte[] token) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<ExhibitListData>>() {
          @Override
          public ListenableFuture<ExhibitListData> call() throws Exception {
            return service.getMyExhibits(token);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getAssetBitmap}.
   */
  public ListenableFuture<Bitmap> getAssetBitmap(
      final CulturalBitmapFactory bitmapFactory,
      final String exhibitId,
      final String hash,
      final String assetId) {
    // A null rect is passed through unchanged to the service.
    return getAssetBitmap(bitmapFactory, exhibitId, hash, assetId, null);
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getAssetBitmap}.
   */
  public ListenableFuture<Bitmap> getAssetBitmap(
      final CulturalBitmapFactory bitmapFactory,
      final String exhibitId,
      final String hash,
      final String assetId,
      final Rect rect) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<Bitmap>>() {
          @Override
          public ListenableFuture<Bitmap> call() throws Exception {
            return service.getAssetBitmap(bitmapFactory, exhibitId, hash, assetId, rect);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getMicroscopeImageBitmap}.
   */
  public ListenableFuture<Bitmap> getMicroscopeImageBitmap(
      final CulturalBitmapFactory bitmapFactory,
      final String exhibitId,
      final String hash,
      final String assetId,
      final cultural.MicroscopeZoom zoomLevel,
      final Rect rect) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<Bitmap>>() {
          @Override
          public ListenableFuture<Bitmap> call() throws Exception {
            return service.getMicroscopeImageBitmap(
                bitmapFactory, exhibitId, hash, assetId, zoomLevel, rect);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getExhibitCoverBitmap}.
   */
  public ListenableFuture<Bitmap> getExhibitCoverBitmap(
      final CulturalBitmapFactory bitmapFactory, final String exhibitId) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<Bitmap>>() {
          @Override
          public ListenableFuture<Bitmap> call() throws Exception {
            return service.getExhibitCoverBitmap(bitmapFactory, exhibitId);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getAudio}.
   */
  public ListenableFuture<byte[]> getAudio(
      final String exhibitId, final String hash, final String assetId) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<byte[]>>() {
          @Override
          public ListenableFuture<byte[]> call() throws Exception {
            return service.getAudio(exhibitId, hash, assetId);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getPanorama}.
   */
  public ListenableFuture<PanoramaImage> getPanorama(
      final String exhibitId, final String hash, final StreetViewLocationData locationData) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<PanoramaImage>>() {
          @Override
          public ListenableFuture<PanoramaImage> call() throws Exception {
            return service.getPanorama(exhibitId, hash, locationData);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getAssetStaticPano}.
   */
  public ListenableFuture<Bitmap> getAssetStaticPano(
      final CulturalBitmapFactory bitmapFactory, final PanoAssetData panoData,
      final Point viewport) {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<Bitmap>>() {
          @Override
          public ListenableFuture<Bitmap> call() throws Exception {
            return service.getAssetStaticPano(bitmapFactory, panoData, viewport);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getImagePyramid}.
   */
  public ListenableFuture<cultural.mobile.TileInfo> getImagePyramid(
      final MicroscopeZoomAssetData imageAsset) {
    // Unlike most provider calls, this one has no main-thread check before reaching makeCall.
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<cultural.mobile.TileInfo>>() {
          @Override
          public ListenableFuture<cultural.mobile.TileInfo> call() throws Exception {
            return service.getImagePyramid(imageAsset);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getMicroscopeTile}.
   */
  public ListenableFuture<Bitmap> getMicroscopeTile(
      final CulturalBitmapFactory bitmapFactory,
      final MicroscopeZoomAssetData imageAsset,
      final int x,
      final int y,
      final int z,
      final String token) {
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<Bitmap>>() {
          @Override
          public ListenableFuture<Bitmap> call() throws Exception {
            return service.getMicroscopeTile(
                bitmapFactory, imageAsset, x, y, z, token);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getMicroscopeToken}.
   */
  public ListenableFuture<String> getMicroscopeToken(
      final String exhibitId, final String hash, final String assetId) {
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<String>>() {
          @Override
          public ListenableFuture<String> call() throws Exception {
            return service.getMicroscopeToken(exhibitId, hash, assetId);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#cancelSendLogs}.
   */
  public void cancelSendLogs() {
    // The Void result gives makeCall a future, so an exception thrown by the service call becomes
    // a failed future and is reported instead of escaping to the caller.
    ExtraPreconditions.checkMainThread();
    // Returns a ListenableFuture<Void> for #makeCall method to return an appropriate
    // exception.
    makeCall(
      providerExecutor,
      new Callable<ListenableFuture<Void>>() {
        @Override
        public ListenableFuture<Void> call() {
          service.cancelSendLogs();
          return Futures.immediateFuture(null);
        }
      });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#scheduleSendLogs}.
   */
  public void sendLogs() {
    ExtraPreconditions.checkMainThread();
    // Returns a ListenableFuture<Void> for #makeCall method to return an appropriate
    // exception.
    makeCall(
      providerExecutor,
      new Callable<ListenableFuture<Void>>() {
        @Override
        public ListenableFuture<Void> call() {
          service.scheduleSendLogs();
          return Futures.immediateFuture(null);
        }
      });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getPartnerOverviewData}.
   */
  public ListenableFuture<PartnerOverviewData> getPartnerOverviewData() {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<PartnerOverviewData>>() {
          @Override
          public ListenableFuture<PartnerOverviewData> call() throws Exception {
            return service.getPartnerOverviewData();
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#getUserInformation}.
   */
  public ListenableFuture<cultural.mobile.GetUserInformationResponse> getUserInformation() {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<cultural.mobile.GetUserInformationResponse>>() {
          @Override
          public ListenableFuture<cultural.mobile.GetUserInformationResponse> call()
              throws Exception {
            return service.getUserInformation();
          }
        });
  }

  /**
   * Proxy call. Read the API description from
   * {@link BackgroundService#refreshPartnerOverviewData}.
   */
  public ListenableFuture<PartnerOverviewData> refreshPartnerOverviewData() {
    ExtraPreconditions.checkMainThread();
    return makeCall(
        providerExecutor,
        new Callable<ListenableFuture<PartnerOverviewData>>() {
          @Override
          public ListenableFuture<PartnerOverviewData> call() throws Exception {
            return service.refreshPartnerOverviewData();
          }
        });
  }

  /** Proxy call. Read the API description from {@link BackgroundService#initExhibits}. */
  public void initExhibits() {
    ExtraPreconditions.checkMainThread();
    // The Void result lets makeCall report an exception from the service call through the feedback
    // helper. The caller gets no future back to observe.
    makeCall(
      providerExecutor,
      new Callable<ListenableFuture<Void>>() {
        @Override
        public ListenableFuture<Void> call() {
          service.initExhibits();
          return Futures.immediateFuture(null);
        }
      });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#clearCachedExhibitData}.
   */
  public ListenableFuture<Void> clearCachedExhibitData() {
    ExtraPreconditions.checkMainThread();
    // The service method returns nothing. Completing with null after it returns signals that the
    // clear call has finished on the provider executor.
    return makeCall(
      providerExecutor,
      new Callable<ListenableFuture<Void>>() {
        @Override
        public ListenableFuture<Void> call() {
          service.clearCachedExhibitData();
          return Futures.immediateFuture(null);
        }
      });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#resetAccountAuthentication}.
   */
  public ListenableFuture<Void> resetAccountAuthentication() {
    ExtraPreconditions.checkMainThread();
    // Completes with null once the service call returns on the provider executor. An exception
    // from the service fails the future instead.
    return makeCall(
      providerExecutor,
      new Callable<ListenableFuture<Void>>() {
        @Override
        public ListenableFuture<Void> call() {
          service.resetAccountAuthentication();
          return Futures.immediateFuture(null);
        }
      });
  }

  /**
   * Proxy call. Read the API description from
   * {@link BackgroundService#resetAccountAuthenticationState}.
   */
  public void resetAccountAuthenticationState() {
    ExtraPreconditions.checkMainThread();
    // Returns a ListenableFuture<Void> for #makeCall method to return an appropriate
    // exception.
    makeCall(
        providerExecutor,
        new Callable<ListenableFuture<Void>>() {
          @Override
          public ListenableFuture<Void> call() {
            service.resetAccountAuthenticationState();
            return Futures.immediateFuture(null);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#selectAudio} using the
   * {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> selectAudio(final CellAudioData audioId) {
    // Audio calls run on audioExecutor, separate from provider work, and are not waited for by
    // unbind. The service returns the state synchronously, and it is wrapped so it fits makeCall.
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.selectAudio(audioId));
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#selectDefaultAudio}
   * using the {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> selectDefaultAudio(final CellAudioData audioId) {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.selectDefaultAudio(audioId));
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#clearDefaultAudio}
   * using the {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> clearDefaultAudio() {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.clearDefaultAudio());
          }
        });
  }
  /**
   * Proxy call. Read the API description from {@link BackgroundService#playAudio} using the
   * {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> playAudio() {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.playAudio());
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#playOrPauseAudio} using the
   * {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> playOrPauseAudio() {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.playOrPauseAudio());
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#pauseAudio} using the
   * {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> pauseAudio() {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.pauseAudio());
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#seekToAudio} using the
   * {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> seekToAudio(final int progressInMs) {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.seekToAudio(progressInMs));
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#stopAudio} using the
   * {@link BackgroundService}.
   */
  public ListenableFuture<MediaPlayerState> stopAudio() {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<MediaPlayerState>>() {
          @Override
          public ListenableFuture<MediaPlayerState> call() {
            return Futures.<MediaPlayerState>immediateFuture(service.stopAudio());
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#registerAudioListener}
   * using the {@link BackgroundService}.
   */
  public ListenableFuture<Void> registerAudioListener(
      final MediaPlayerStateSender.MediaPlayerStateListener listener) {
    // This runs on audioExecutor, so it is ordered relative to the other audio calls only as far
    // as that executor orders its tasks.
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<Void>>() {
          @Override
          public ListenableFuture<Void> call() {
            service.registerAudioListener(listener);
            return Futures.immediateFuture(null);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#unregisterAllAudioListeners}
   * using the {@link BackgroundService}.
   */
  public ListenableFuture<Void> unregisterAllAudioListeners(
      final MediaPlayerStateSender.MediaPlayerStateListener.Type type, final int position,
      final boolean myExhibit) {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<Void>>() {
          @Override
          public ListenableFuture<Void> call() {
            service.unregisterAllAudioListeners(type, position, myExhibit);
            return Futures.immediateFuture(null);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#unregisterAudioListener}
   * using the {@link BackgroundService}.
   */
  public ListenableFuture<Void> unregisterAudioListener(
      final MediaPlayerStateSender.MediaPlayerStateListener listener) {
    return makeCall(
        audioExecutor,
        new Callable<ListenableFuture<Void>>() {
          @Override
          public ListenableFuture<Void> call() {
            service.unregisterAudioListener(listener);
            return Futures.immediateFuture(null);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#startBeaconScan}
   * using the {@link BackgroundService}.
   */
  public ListenableFuture<Void> startBeaconScan(final ProximityCallback proximityCallback) {
    // Beacon scanning runs on bleExecutor, apart from both provider and audio work.
    return makeCall(
        bleExecutor,
        new Callable<ListenableFuture<Void>>() {
          @Override
          public ListenableFuture<Void> call() {
            service.startBeaconScan(proximityCallback);
            return Futures.immediateFuture(null);
          }
        });
  }

  /**
   * Proxy call. Read the API description from {@link BackgroundService#stopBeaconScan}
   * using the {@link BackgroundService}.
   */
  public ListenableFuture<Void> stopBeaconScan() {
    return makeCall(
        bleExecutor,
        new Callable<ListenableFuture<Void>>() {
          @Override
          public ListenableFuture<Void> call() {
            service.stopBeaconScan();
            return Futures.immediateFuture(null);
          }
        });
  }

  /**
   * Either returns the result of the Callable when the service is connected, or returns
   * a future that will be called when the service proxy is connected.
   */
  private <T> ListenableFuture<T> makeCall(
      ListeningExecutorService executor, Callable<ListenableFuture<T>> callable) {
    // This is the shared path for every proxy call. Before the service connects, the call is
    // queued and a SettableFuture is returned at once. After that, the callable is submitted to
    // the given executor right away.
    ListenableFuture<T> future;
    if (service == null) {
      future = addPendingRequest(executor, callable);
    } else {
      try {
        // The callable itself returns a future, so submit yields a future of a future. dereference
        // flattens it, and the result completes only when the inner future does. The callable
        // reads the service field when it runs on the executor, not when it is queued.
        future = Futures.dereference(executor.submit(callable));
        // Any later failure of the returned future is reported through the feedback helper. The
        // caller still sees the same failure on the future.
        feedbackUtil.add(future, "Silent Feedback", null);
      } catch (Exception e) {
        feedbackUtil.sendFeedback("Exception on dereferencing", null, e);
        future = Futures.immediateFailedFuture(e);
      }
    }
    return future;
  }

  /**
   * Returns a future that is called when the proxy has an appropriate Service.
   */
  private <T> SettableFuture<T> addPendingRequest(final ListeningExecutorService executor,
      final Callable<ListenableFuture<T>> callable) {
    // The future is handed out now and completed later by callWhenBound, when setService drains
    // the queue.
    final SettableFuture<T> future = SettableFuture.create();
    pendingRequests.add(
        new Runnable() {
          @Override
          public void run() {
            callWhenBound(executor, future, callable);
          }
        });
    return future;
  }

  private <T> void callWhenBound(
      ListeningExecutorService executor,
      final SettableFuture<T> future,
      Callable<ListenableFuture<T>> callable) {
    // A caller that cancelled while the request was queued gets no work submitted for it.
    if (future.isCancelled()) {
      return;
    }
    // If no service is present when the queued request runs, the future fails with a
    // RemoteException instead of submitting a callable that would read a null service.
    if (service == null) {
      future.setException(createRemoteException("Background Service is unbound"));
      return;
    }
    try {
      // Same submit-and-flatten as in makeCall. Here the inner result is copied into the future
      // the caller already holds, because that future was created before the service existed.
      ListenableFuture<T> f = Futures.dereference(executor.submit(callable));
      Futures.addCallback(f, new FutureCallback<T>() {
        @Override
        public void onFailure(Throwable t) {
          feedbackUtil.sendFeedback("Silent feedback after bound", null, t);
          future.setException(t);
        }

        @Override
        public void onSuccess(T result) {
          future.set(result);
        }
      });
    } catch (Exception e) {
      // Exceptions from submitting end up on the caller's future rather than being thrown from
      // setService's drain loop.
      future.setException(e);
    }
  }

  @TargetApi(15)
  private RemoteException createRemoteException(String msg) {
    // The RemoteException(String) constructor exists only from API 15, so older releases get an
    // exception without a message.
    return Build.VERSION.SDK_INT > 14 ? new RemoteException(msg) : new RemoteException();
  }

  private class BackgroundServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName className, final IBinder service) {
      Log.i("ci.BackgroundServiceConnection", "#onServiceConnected");
      // setService runs on the main thread, which serializes it with bind, unbind and the
      // pending-request queue.
      mainThreadExecutor.execute(
          new Runnable() {
            @Override
            public void run() {
              // The binder is cast to BackgroundBinder to reach the service object directly. This
              // only works when the service runs in the same process as this proxy.
              setService(BackgroundServiceConnection.this,
                  ((BackgroundService.BackgroundBinder) service).getService());
            }
          });
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Nothing is reset here. service and connection keep their values until clearService runs.
      Log.e("ci.BackgroundServiceConnection",
          "#onServiceDisconnected. This should not happen since it is inprocess.");
    }
  }
}
