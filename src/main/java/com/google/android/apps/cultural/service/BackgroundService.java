/*
 * Runs as a bound Android service that builds one network and storage stack in onCreate and layers
 * the exhibit, image, microscope, street view, audio, partner and user providers on top of it. The
 * stack is a database sourcer, an external-cache sourcer and a network sourcer fed by a request
 * queue shared with the network batcher. Bound clients call the public methods: most hand back
 * futures completed on the provider or UI background executors, audio commands go to a media
 * player state machine, and beacon scans go to a proximity client. A TaskState multiset counts
 * bound clients, scheduled and running log uploads, and active audio. Whenever that set empties, a
 * runnable is posted to the main executor that calls stopSelf if the set is still empty. Network
 * controller state is saved into the application object in onDestroy and restored from it in the
 * next onCreate.
 */
package com.google.android.apps.cultural.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalCrypto;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.content.CulturalSQLiteOpenHelper;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.PartnerOverviewData;
import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.cultural.content.downloader.ExhibitDownloadTrackerProvider;
import com.google.android.apps.cultural.content.downloader.ExhibitResourceDownloader;
import com.google.android.apps.cultural.content.downloader.PrecachingNotificationManager;
import com.google.android.apps.cultural.content.provider.AudioProvider;
import com.google.android.apps.cultural.content.provider.ExhibitDataProvider;
import com.google.android.apps.cultural.content.provider.ExhibitListDataProvider;
import com.google.android.apps.cultural.content.provider.ImageProvider;
import com.google.android.apps.cultural.content.provider.ImagePyramidProvider;
import com.google.android.apps.cultural.content.provider.MicroscopeParametersProvider;
import com.google.android.apps.cultural.content.provider.MicroscopeTileProvider;
import com.google.android.apps.cultural.content.provider.MicroscopeTokenProvider;
import com.google.android.apps.cultural.content.provider.OfflineStreetViewProvider;
import com.google.android.apps.cultural.content.provider.PartnerProvider;
import com.google.android.apps.cultural.content.provider.ResourceProvider;
import com.google.android.apps.cultural.content.provider.StreetViewImagerySource;
import com.google.android.apps.cultural.content.provider.StreetViewProvider;
import com.google.android.apps.cultural.content.provider.UserInformationProvider;
import com.google.android.apps.cultural.content.sourcer.AndroidDBSourcer;
import com.google.android.apps.cultural.content.sourcer.CacheSourcer;
import com.google.android.apps.cultural.content.sourcer.NetworkRequestQueue;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.io.AndroidFileHelper;
import com.google.android.apps.cultural.logging.AndroidMobileClientLogDecorator;
import com.google.android.apps.cultural.network.AndroidAuthTokenState;
import com.google.android.apps.cultural.network.AndroidConnectivityState;
import com.google.android.apps.cultural.network.AndroidHttpHandler;
import com.google.android.apps.cultural.network.AndroidMobileHeadersFactory;
import com.google.android.apps.cultural.network.LogSender;
import com.google.android.apps.cultural.network.NetworkController;
import com.google.android.apps.cultural.network.NetworkControllerMementoFactory;
import com.google.android.apps.cultural.network.ResourceRequestBatcher;
import com.google.android.apps.cultural.network.SpdyHttpHandler;
import com.google.android.apps.cultural.streetview.PanoResourceHelper;
import com.google.android.apps.cultural.streetview.offline.OfflineStreetViewClient;
import com.google.android.apps.cultural.streetview.offline.StreetViewSQLiteOpenHelper;
import com.google.android.apps.cultural.ui.DummyPrecachingNotification;
import com.google.android.apps.cultural.ui.audio.MediaPlayerState;
import com.google.android.apps.cultural.ui.audio.MediaPlayerStateMachine;
import com.google.android.apps.cultural.ui.audio.MediaPlayerStateSender;
import com.google.android.apps.cultural.util.AndroidMicroscopeSecurityUtil;
import com.google.android.apps.cultural.util.ClockUtil;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.cultural.util.CulturalExecutors;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.MicroscopeSecurityUtil;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.android.libraries.location.beacon.shared.BeaconAttachment;
import com.google.android.libraries.location.beacon.shared.BeaconScanner;
import com.google.android.libraries.location.beacon.visitor.ProximityCallback;
import com.google.android.libraries.location.beacon.visitor.ProximityClient;
import com.google.android.libraries.location.beacon.visitor.ProximityFilter;
import com.google.common.base.Preconditions;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Multiset;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.protos.micro.cultural;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background Service that gives bound clients access to our content providers, audio playback,
 * beacon scanning and log sending. Most calls return futures that complete asynchronously.
 */
public class BackgroundService extends Service {
  private static final String TAG = "ci.BackgroundService";
  private static final boolean DEBUG = false;

  /**
   * Size cap handed to CacheSourcer for the external cache directory: 30,000,000 bytes.
   */
  private static final long MAX_CACHE_SIZE_BYTES = 30000000L;
  /**
   * Delay in minutes between a scheduleSendLogs call and the upload; each new call restarts the
   * wait.
   */
  private static final long SEND_LOGS_DELAY_MINS = 1;
  private static final String NAMESPACE = "com.google.location.beaconservice";
  private static final String BEACON_TYPE = "application/com.google.cultural.asset-ids";
  /**
   * Built once and shared by every scan, so proximity updates only report beacons whose
   * attachments carry the NAMESPACE and BEACON_TYPE pair.
   */
  private static final ProximityFilter FILTER =
      ProximityFilter.newBuilder()
          .addNamespacedType(new BeaconAttachment.NamespacedType(NAMESPACE, BEACON_TYPE))
          .build();

  /**
   * Created in onCreate; proximityCallback holds the callback of the current scan so
   * stopBeaconScan can remove it, and is null when no scan is held.
   */
  private ProximityClient proximityClient;
  private ProximityCallback proximityCallback;
  /**
   * Returned by onBind to every binding client; there is one binder per service instance.
   */
  private final IBinder mBinder = new BackgroundBinder();

  private ExhibitListDataProvider exhibitListDataProvider;

  private PartnerProvider partnerProvider;
  private ExhibitDataProvider exhibitDataProvider;
  private UserInformationProvider userInfoProvider;
  private MicroscopeParametersProvider parametersProvider;
  private MicroscopeTileProvider tileProvider;
  private MicroscopeTokenProvider tokenProvider;
  private AudioProvider audioProvider;
  private ImageProvider imageProvider;
  private StreetViewImagerySource streetViewImagerySource;
  private ImagePyramidProvider pyramidProvider;

  private MediaPlayerStateMachine mediaPlayerStateMachine;
  private MediaPlayerStateListener audioListener;

  private NetworkController networkController;
  private AndroidDBSourcer dbSourcer;
  /**
   * Taken from the application in onCreate: providerExecutor runs provider work and the delayed
   * log send, uiBackgroundExecutor decodes bitmaps, and mainExecutor runs killerRunnable and the
   * listener that ends a log send.
   */
  private ListeningScheduledExecutorService providerExecutor;
  private ListeningScheduledExecutorService uiBackgroundExecutor;
  private Executor mainExecutor;

  private LogSender logSender;
  /**
   * Set by scheduleSendLogs and cleared by cancelSendLogs; it is null when no upload has been
   * scheduled since the last cancel.
   */
  private ScheduledFuture<?> scheduleSendLogFuture;
  private ExhibitDownloadTrackerProvider trackerProvider;
  /**
   * Always a DummyPrecachingNotification here; it is passed to the exhibit list provider and
   * hidden and dropped in onDestroy.
   */
  private PrecachingNotificationManager.PrecachingNotification androidPrecachingNotification;

  /**
   * Tracks the running tasks to work out when the service might be stopped.
   */
  private TaskState serviceTaskState;

  /**
   * Sends the logs to the server when run.
   */
  private final Runnable sendLogRunnable = new Runnable() {
    @Override
    public void run() {
      // Runs on providerExecutor, which is where sendLogToServer expects to be called.
      sendLogToServer();
    }
  };
  /**
   * Called when no tasks are running. Posted to the main thread.
   */
  private final Runnable killerRunnable = new Runnable() {
    @Override
    public void run() {
      // The state is checked again here because a bind or another task can be registered between
      // the unregister that posted this runnable and its run on the main thread; stopping at that
      // point would cut off that work.
      ExtraPreconditions.checkMainThread();
      if (serviceTaskState.canBeKilled()) {
      	Log.i(TAG, "Calling #stopSelf");
        stopSelf();
      }
    }
  };

  /** Defines the type of a task running in the {@link BackgroundService}. */
  private static enum TaskType {
    /**
     * Each register adds one occurrence and each unregister removes one, so a type keeps the
     * service alive until its registrations are matched by unregisters.
     */
    SERVICE, // While clients are bound to the service.
    SCHEDULE_LOG, // For scheduling a task to send logs to the server.
    LOG_SENDING, // When the Log is currently being sent.
    AUDIO_PLAYING // when playing audio.
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Executors, crypto and the saved network state come from the application object rather than
    // being built by the service.
    CulturalApplication culturalApp = CulturalApplication.get(this);
    AndroidPreferences preferences = AndroidPreferences.get(this);

    mainExecutor = culturalApp.getMainExecutor();
    providerExecutor = culturalApp.getProviderExecutor();
    uiBackgroundExecutor = culturalApp.getUiBackgroundExecutorService();
    CulturalCrypto crypto = culturalApp.getCrypto();
    // The database helper and AndroidDBSourcer both take the crypto setting, and the sourcer does
    // its crypto work on the application's crypto executor.
    CulturalSQLiteOpenHelper dbHelper = new CulturalSQLiteOpenHelper(this, crypto.isEnabled());
    dbSourcer =
        new AndroidDBSourcer(dbHelper, crypto, culturalApp.getCryptoExecutor());
    CacheSourcer cacheSourcer = new CacheSourcer(this.getExternalCacheDir(), MAX_CACHE_SIZE_BYTES);

    // One request queue is shared by the network sourcer, the request batcher and the exhibit list
    // provider.
    NetworkRequestQueue requestQueue = new NetworkRequestQueue();
    NetworkSourcer networkSourcer =
        new NetworkSourcer(requestQueue, providerExecutor, Prioritized.Priority.UI);
    // Must run before the memento is restored, because createRequestBatcher is what assigns
    // networkController.
    createRequestBatcher(requestQueue, preferences, culturalApp);
    // Rebuilds controller state from the bundle that onDestroy stores on the application; the
    // application's copy is cleared as it is read.
    NetworkController.Memento mementoState =
        NetworkControllerMementoFactory.createMemento(
            culturalApp.getAndClearNetworkStateBundle());
    networkController.restoreStateFromMemento(mementoState);

    trackerProvider = new ExhibitDownloadTrackerProvider();
    // Both resource providers share the network sourcer: the primary one is backed by the database
    // sourcer and reports to trackerProvider, while the cache one is backed by the external cache
    // and gets no tracker.
    ResourceProvider primaryResourceProvider =
        new ResourceProvider(dbSourcer, networkSourcer, providerExecutor, trackerProvider);
    ResourceProvider cacheResourceProvider =
        new ResourceProvider(cacheSourcer, networkSourcer, providerExecutor, null);
    userInfoProvider = new UserInformationProvider(networkSourcer, providerExecutor);
    partnerProvider =
        new PartnerProvider(dbSourcer, primaryResourceProvider, providerExecutor);
    imageProvider = new ImageProvider(dbSourcer, primaryResourceProvider);
    pyramidProvider = new ImagePyramidProvider(primaryResourceProvider);
    // With offline street view enabled, imagery comes from a separate street view database client;
    // otherwise it comes from the primary resource provider. Callers only see
    // StreetViewImagerySource either way.
    if (CulturalFunctionality.isOfflineStreetViewEnabled()) {
      StreetViewSQLiteOpenHelper streetViewDb =
          new StreetViewSQLiteOpenHelper(this, crypto.isEnabled());
      OfflineStreetViewClient offlineStreetViewClient =
          new OfflineStreetViewClient(streetViewDb, networkSourcer, providerExecutor);
      streetViewImagerySource = new OfflineStreetViewProvider(offlineStreetViewClient);
    } else {
      streetViewImagerySource = new StreetViewProvider(primaryResourceProvider);
    }
    audioProvider = new AudioProvider(primaryResourceProvider);

    // Screen width and height are passed to both the tile provider and the exhibit list provider.
    Point screenSize = DisplayUtil.getScreenSize(this);
    // One security util, keyed with the channel key string resource, is shared by the parameter,
    // tile, token and exhibit list providers.
    MicroscopeSecurityUtil microscopeSecurityUtil = new AndroidMicroscopeSecurityUtil()
        .setChannelKey(getString(R.string.channel_key));
    parametersProvider =
        new MicroscopeParametersProvider(
            dbSourcer, cacheSourcer, primaryResourceProvider, microscopeSecurityUtil);
    tileProvider =
        new MicroscopeTileProvider(
            dbSourcer,
            primaryResourceProvider,
            cacheResourceProvider,
            parametersProvider,
            providerExecutor,
            microscopeSecurityUtil,
            screenSize.x,
            screenSize.y);
    tokenProvider =
        new MicroscopeTokenProvider(
            parametersProvider, networkSourcer, providerExecutor, microscopeSecurityUtil);

    // This audio executor is given to the state machine and is also used below to register the
    // service's own listener and by mediaButtonReceiver.
    ListeningScheduledExecutorService audioExecutor = culturalApp.getAudioExecutor();
    mediaPlayerStateMachine =
        new MediaPlayerStateMachine(
            this,
            (AudioManager) getSystemService(Context.AUDIO_SERVICE),
            mainExecutor,
            providerExecutor,
            audioExecutor,
            getCacheDir());

    // Stays null when current exhibit download is disabled in preferences; ExhibitDataProvider
    // receives the downloader in either case.
    ExhibitResourceDownloader downloader = null;
    if (preferences.isCurrentExhibitDownloadEnabled()) {
      downloader =
          new ExhibitResourceDownloader(
              dbSourcer,
              imageProvider,
              pyramidProvider,
              tileProvider,
              tokenProvider,
              audioProvider,
              streetViewImagerySource,
              providerExecutor,
              preferences,
              trackerProvider);
    }
    exhibitDataProvider =
        new ExhibitDataProvider(
            dbSourcer, primaryResourceProvider, downloader, providerExecutor, preferences);

    androidPrecachingNotification = new DummyPrecachingNotification();
    exhibitListDataProvider =
        ExhibitListDataProvider.create(
            dbSourcer,
            cacheSourcer,
            requestQueue,
            providerExecutor,
            preferences,
            exhibitDataProvider,
            networkSourcer,
            androidPrecachingNotification,
            imageProvider,
            microscopeSecurityUtil,
            screenSize.x,
            screenSize.y);

    final AndroidMobileClientLogDecorator clientLogDecorator =
        new AndroidMobileClientLogDecorator(
            this,
            preferences.getInstallId(),
            preferences.getProtocolType());
    logSender = new LogSender(networkSourcer, clientLogDecorator, new AndroidFileHelper(this));
    // Created only here, after the providers; onBind, the log methods and the audio listener all
    // use it, so they assume onCreate has run.
    serviceTaskState = new TaskState();

    // audioListener is assigned before the runnable is submitted, so registration on the audio
    // executor sees the field already set.
    audioListener = new MediaPlayerStateListener();
    audioExecutor.submit(new Runnable() {

      @Override
      public void run() {
        registerAudioListener(audioListener);
      }
    });

    proximityClient = ProximityClient.newBuilderFor(this).build();
    // Listens for the ACTION_MEDIA_BUTTON broadcast that MediaControlReceiver sends. From Android
    // 13 (TIRAMISU) on, it is registered as not exported, so other apps cannot deliver to it.
    IntentFilter mediaButtons = new IntentFilter(MediaControlReceiver.ACTION_MEDIA_BUTTON);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(mediaButtonReceiver, mediaButtons, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(mediaButtonReceiver, mediaButtons);
    }
    // Counted for getCreateCount; destroyCount is bumped the same way at the end of onDestroy.
    createCount++;
  }

  @Override
  public void onDestroy() {
  	Log.i(TAG, "#onDestroy");
    // Controller state is captured before shutdown and parked on the application, where the next
    // onCreate picks it up.
    NetworkController.Memento mementoState = networkController.saveStateToMemento();
    Bundle mementoBundle = NetworkControllerMementoFactory.createBundle(mementoState);
    CulturalApplication.get(this).setNetworkStateBundle(mementoBundle);

    networkController.shutdown();
    // Matches the registerReceiver call in onCreate.
    unregisterReceiver(mediaButtonReceiver);

    if (androidPrecachingNotification != null) {
      androidPrecachingNotification.hideNotification();
      androidPrecachingNotification = null;
    }

    exhibitListDataProvider = null;
    mediaPlayerStateMachine = null;

    super.onDestroy();
    destroyCount++;
  }

  @Override
  public IBinder onBind(Intent intent) {
  	Log.i(TAG, "#onBind");
    // Each bind adds a SERVICE occurrence, so killerRunnable cannot stop the service while a
    // client is bound.
    serviceTaskState.register(TaskType.SERVICE);
    return this.mBinder;
  }

  @Override
  public synchronized boolean onUnbind(Intent intent) {
  	Log.i(TAG, "#onUnbind");
    // If this removes the last task, killerRunnable is posted. Returning false tells the system
    // not to call onRebind later.
    serviceTaskState.unregister(TaskType.SERVICE);
    return false;
  }

  /**
   * Binder handed to bound clients; gives them access to this {@link BackgroundService}.
   */
  public class BackgroundBinder extends Binder {
    /**
     * Package-private, so only clients in this package can reach the service instance through the
     * binder.
     */
    BackgroundService getService() {
      return BackgroundService.this;
    }
  }

  /**
   * The default locale string, for example en_US, serves as the language code, so results follow
   * the device locale at call time; currentCursor is passed through unchanged.
   */
  public ListenableFuture<ExhibitListData> getExhibitList(byte[] currentCursor) {
    String languageCode = Locale.getDefault().toString();
    Preconditions.checkNotNull(languageCode);
    return exhibitListDataProvider.getExhibitList(languageCode, currentCursor);
  }

  public ListenableFuture<ExhibitListData> getMyExhibits(byte[] currentCursor) {
    String languageCode = Locale.getDefault().toString();
    Preconditions.checkNotNull(languageCode);
    return exhibitListDataProvider.getMyExhibits(languageCode, currentCursor);
  }


  public ListenableFuture<ExhibitData> getExhibit(
      String exhibitId, String hash, boolean myExhibit) {
    String locale = Locale.getDefault().toString();
    return exhibitDataProvider.getExhibitData(exhibitId, hash, myExhibit, locale);
  }

  /**
   * The factory decodes the cover image on uiBackgroundExecutor; the null Rect passes no output
   * size.
   */
  public ListenableFuture<Bitmap> getExhibitCoverBitmap(CulturalBitmapFactory factory,
      String imageId) {
    return factory.createAsyncBitmap(
        imageProvider.getExhibitCoverImage(imageId), (Rect) null, uiBackgroundExecutor);
  }

  /**
   * The requested outputSize goes to the factory along with the image future, and decoding runs on
   * uiBackgroundExecutor.
   */
  public ListenableFuture<Bitmap> getAssetBitmap(CulturalBitmapFactory factory, String exhibitId,
      String hash, String assetId, Rect outputSize) {
    return factory.createAsyncBitmap(
        this.imageProvider.getAssetImage(exhibitId, hash, assetId), outputSize,
        uiBackgroundExecutor);
  }

  public ListenableFuture<Bitmap> getMicroscopeImageBitmap(CulturalBitmapFactory factory,
      String exhibitId, String hash, String assetId, cultural.MicroscopeZoom imageSize,
      Rect outputSize) {
    return factory.createAsyncBitmap(
        this.imageProvider.getMicroscopeImage(exhibitId, hash, assetId, imageSize), outputSize,
        uiBackgroundExecutor);
  }

  /**
   * Here the factory gets a Point viewport size where the other bitmap methods pass a Rect.
   */
  public ListenableFuture<Bitmap> getAssetStaticPano(
      CulturalBitmapFactory factory, PanoAssetData panoAsset, Point viewportSize) {
    return factory.createAsyncBitmap(
        streetViewImagerySource.getStaticStreetView(panoAsset), viewportSize,
        uiBackgroundExecutor);
  }

  public ListenableFuture<byte[]> getAudio(
      String exhibitId,
      String hash,
      String audioId) {
    return audioProvider.getAudio(exhibitId, hash, audioId);
  }

  /**
   * The panorama is built from the street view proto on providerExecutor, not on the UI background
   * executor used for bitmaps.
   */
  public ListenableFuture<PanoramaImage> getPanorama(String exhibitId, String hash,
      StreetViewLocationData streetViewLocationData) {
    final ListenableFuture<cultural.mobile.Resource.StreetView> imageProto =
        streetViewImagerySource.getStreetView(exhibitId, hash, streetViewLocationData);
    return PanoResourceHelper.createAsyncPanoramaImage(
        imageProto, streetViewLocationData, providerExecutor);
  }

  public ListenableFuture<cultural.mobile.TileInfo> getImagePyramid(
      MicroscopeZoomAssetData imageAsset) {
    return pyramidProvider.getAssetImagePyramid(imageAsset);
  }

  /**
   * Tile bytes from the provider are decoded by the factory on uiBackgroundExecutor with no output
   * size; x, y, z and token are passed straight through.
   */
  public ListenableFuture<android.graphics.Bitmap> getMicroscopeTile(
      CulturalBitmapFactory factory,
      MicroscopeZoomAssetData imageAsset,
      int x,
      int y,
      int z,
      String token) {
    return factory.createAsyncBitmap(
        tileProvider.getTile(imageAsset, x, y, z, token), (Rect) null, uiBackgroundExecutor);
  }

  public ListenableFuture<String> getMicroscopeToken(
      String exhibitId,
      String hash,
      String assetId) {
    return tokenProvider.getToken(exhibitId, hash, assetId);
  }

  public void resetAccountAuthentication() {
    networkController.invalidateToken();
  }

  public void resetAccountAuthenticationState() {
  	networkController.scheduleCancelAuthFailState();
  }

  /** Cancels the scheduled sending of the logs to the server. */
  public void cancelSendLogs() {
    // Only a pending future is cancelled, without interrupting, and only then is its SCHEDULE_LOG
    // occurrence removed. Once the send has run, sendLogToServer has already removed that
    // occurrence, so a done future is just forgotten.
    SharedExtraPreconditions.checkProviderThread();
    if (scheduleSendLogFuture != null && !scheduleSendLogFuture.isCancelled()
        && !scheduleSendLogFuture.isDone()) {
      scheduleSendLogFuture.cancel(false /* mayInterruptIfRunning */);
      serviceTaskState.unregister(TaskType.SCHEDULE_LOG);
    }
    scheduleSendLogFuture = null;
  }

  /**
   * Sends the logs to the server after a predefined delay, after which, this method being called
   * again will update the send time.
   */
  public void scheduleSendLogs() {
    SharedExtraPreconditions.checkProviderThread();
    // Cancelling first keeps a single scheduled upload and a single SCHEDULE_LOG occurrence from
    // this path, and pushes the send a full delay past the latest call. Example: calls at 0:00 and
    // 0:40 send at 1:40.
    cancelSendLogs();
    // Registered before scheduling, so the service is not stopped while the upload waits.
    serviceTaskState.register(TaskType.SCHEDULE_LOG);
    scheduleSendLogFuture =
        Preconditions.checkNotNull(providerExecutor.schedule(
            sendLogRunnable, SEND_LOGS_DELAY_MINS, TimeUnit.MINUTES));
  }

  /** Sends the logs to the server. */
  private void sendLogToServer() {
    SharedExtraPreconditions.checkProviderThread();
    Log.i(TAG, "#sendLogToServer");
    // LOG_SENDING is added before SCHEDULE_LOG is removed, so the multiset does not empty in
    // between and post killerRunnable while a send is starting.
    serviceTaskState.register(TaskType.LOG_SENDING);
    serviceTaskState.unregister(TaskType.SCHEDULE_LOG);
    final ListenableFuture<Void> sendLogFuture =
        logSender.sendLogs(CulturalEasyTracker.getInstance().getMobileClientLogsAndClear());
    // Listeners run on completion, whether it succeeds or fails, so LOG_SENDING is removed once
    // the send finishes; this happens on mainExecutor.
    sendLogFuture.addListener(new Runnable() {
      @Override
      public void run() {
        serviceTaskState.unregister(TaskType.LOG_SENDING);
      }
    }, mainExecutor);
  }

  public ListenableFuture<cultural.mobile.GetUserInformationResponse> getUserInformation() {
    return userInfoProvider.getUserInformation();
  }

  public ListenableFuture<PartnerOverviewData> getPartnerOverviewData() {
  	// Like the exhibit list calls, this uses the default locale string as the language code.
  	String languageCode = Locale.getDefault().toString();
  	return partnerProvider.getPartnerOverviewData(languageCode);
  }
  
  public ListenableFuture<PartnerOverviewData> refreshPartnerOverviewData() {
  	String languageCode = Locale.getDefault().toString();
  	return partnerProvider.refreshPartnerOverviewData(languageCode);
  }
  
  public void initExhibits() {
    exhibitListDataProvider.initExhibits();
  }

  /**
   * Each audio command is forwarded to the state machine and returns the state it reports.
   */
  public MediaPlayerState selectAudio(CellAudioData audioId) {
    return mediaPlayerStateMachine.receiveSelectAudio(audioId);
  }

  public MediaPlayerState selectDefaultAudio(CellAudioData audioId) {
    return mediaPlayerStateMachine.receiveSetDefaultAudio(audioId);
  }

  public MediaPlayerState clearDefaultAudio() {
    return mediaPlayerStateMachine.receiveClearDefaultAudio();
  }

  public MediaPlayerState playAudio() {
    return mediaPlayerStateMachine.receiveStart();
  }

  public MediaPlayerState playOrPauseAudio() {
    return mediaPlayerStateMachine.receiveStartOrPause();
  }

  public MediaPlayerState pauseAudio() {
    return mediaPlayerStateMachine.receivePause();
  }

  public MediaPlayerState seekToAudio(int progressPositionInMs) {
    return mediaPlayerStateMachine.receiveSeekTo(progressPositionInMs);
  }

  public MediaPlayerState stopAudio() {
    return mediaPlayerStateMachine.receiveStop();
  }

  public void registerAudioListener(
      MediaPlayerStateSender.MediaPlayerStateListener audioListener) {
    // Registered listeners receive state changes from the state machine; the service's own
    // MediaPlayerStateListener is registered this way from onCreate.
    mediaPlayerStateMachine.registerListener(audioListener);
  }

  public void unregisterAllAudioListeners(MediaPlayerStateSender.MediaPlayerStateListener.Type type,
      int adapterPosition, boolean isMyExhibits) {
    // Removes the listeners matching the given type, adapter position and my-exhibits flag in one
    // call.
    mediaPlayerStateMachine.unregisterAllListeners(type, adapterPosition, isMyExhibits);
  }

  public void unregisterAudioListener(
      MediaPlayerStateSender.MediaPlayerStateListener audioListener) {
    mediaPlayerStateMachine.unregisterListener(audioListener);
  }

  public void startBeaconScan(ProximityCallback proximityCallBack) {
    // The callback is stored so stopBeaconScan can remove it; scanning uses LOW_LATENCY priority
    // and is limited by FILTER.
    this.proximityCallback = proximityCallBack;
    proximityClient.requestProximityUpdates(
        FILTER, BeaconScanner.Priority.LOW_LATENCY, proximityCallback);
  }

  public void stopBeaconScan() {
    // Does nothing when no scan callback is held, so a second stop call has no effect.
    if (proximityClient != null && proximityCallback != null) {
      proximityClient.removeProximityUpdates(proximityCallback);
      proximityCallback = null;
    }
  }

  public void clearCachedExhibitData() {
    dbSourcer.clearAllCachedData();
  }

  protected ResourceRequestBatcher createRequestBatcher(
      NetworkRequestQueue requestQueue, CorePreferences preferences,
      CulturalApplication application) {
    URL url;
    try {
      // A malformed base URL from preferences is rethrown unchecked, which makes onCreate fail.
      url = new URL(preferences.getNetworkBaseUrl());
    } catch (MalformedURLException e) {
      throw new RuntimeException("URL cannot be parsed", e);
    }
    // The pool size comes from preferences, and the same executor is given to both the controller
    // and the batcher.
    final ListeningScheduledExecutorService networkThreadPoolExecutor =
        CulturalExecutors.createNetworkThreadPoolExecutor(preferences.getNetworkResourcePoolSize());
    this.networkController =
        new NetworkController(
            url,
            CulturalExecutors.createNetworkSchedulerExecutor(),
            networkThreadPoolExecutor,
            preferences,
            CulturalApplication.get(this).getAccount(),
            ClockUtil.getSystemRealtimeSource(),
            new AndroidAuthTokenState.Supplier(this),
            new AndroidConnectivityState.Supplier(this),
            // Protocol type 1 selects SPDY.
            (preferences.getProtocolType() == 1)
                ? new SpdyHttpHandler.Supplier(): new AndroidHttpHandler.Supplier(),
            new AndroidMobileHeadersFactory(
                this, preferences, CulturalApplication.get(this)));
    return ResourceRequestBatcher.create(
        networkThreadPoolExecutor, networkController, requestQueue, preferences);
  }

  /** Returns {@code true} if there are no running tasks. */
  public boolean canBeKilled() {
    return serviceTaskState.canBeKilled();
  }

  /**
   * These counters are only incremented, in onCreate and onDestroy, and are never reset.
   */
  private int createCount;
  private int destroyCount;

  /** Returns the count of number of times {@link #onCreate()} was called. */
  public int getCreateCount() {
    return createCount;
  }

  /** Returns the count of number of times {@link #onDestroy()} was called. */
  public int getDestroyCount() {
    return destroyCount;
  }

  /** Class the encapsulates the state of the running {@link BackgroundService}. */
  private class TaskState {
    /** A set of currently running tasks. */
    private final Multiset<TaskType> registeredTask = EnumMultiset.create(TaskType.class);

    /** Returns {@code true} if we can now kill the {@link BackgroundService}. */
    public synchronized boolean canBeKilled() {
      return registeredTask.isEmpty(); 
    }

    /** Registers a task with a {@link TaskType}. */
    private synchronized void register(TaskType type) {
      registeredTask.add(type);
    }

    /**
     * Unregisters a task with a {@link TaskType}. If after unregistering, there are no currently
     * running tasks, runs the killerRunnable.
     */
    private synchronized void unregister(TaskType type) {
      // remove drops one occurrence and does nothing when the type has none. The emptiness check
      // still runs, so an unmatched unregister on an empty set posts killerRunnable again.
      registeredTask.remove(type);
      if (registeredTask.isEmpty()) {
        // killerRunnable is posted rather than run inline, so stopSelf runs on the main thread
        // after this lock is released, and the state is checked again there.
        mainExecutor.execute(killerRunnable);
      }
    }

    @Override
    public String toString() {
      return "TaskState [registeredTask=" + registeredTask + "]";
    }

  }

  /**
   * Hands the media buttons that {@link MediaControlReceiver} re-broadcasts on to the player, on
   * the audio thread: play/pause toggles, pause pauses, play plays and stop stops.
   */
  private final BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only key-down events act, so one press and release produce a single command.
      final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
        return;
      }
      // The command runs on the audio executor rather than on the receiver's thread.
      CulturalApplication.get(BackgroundService.this).getAudioExecutor().execute(new Runnable() {
        @Override
        public void run() {
          switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
              playOrPauseAudio();
              break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
              pauseAudio();
              break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
              playAudio();
              break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
              stopAudio();
              break;
            // Other key codes are ignored.
            default:
              break;
          }
        }
      });
    }
  };

  /**
   * A {@link MediaPlayerStateListener} that registers an audio task while audio is not idle, thus
   * keeping the service from being stopped during playback.
   */
  private class MediaPlayerStateListener implements
      com.google.android.apps.cultural.ui.audio.MediaPlayerStateSender.MediaPlayerStateListener {

    /** Whether an AUDIO_PLAYING task is currently registered by this listener. */
    private boolean audioRegistered;

    /** Keep track of the state of the audio. */
    @Override
    public void receiveState(MediaPlayerState newState, Integer adapterPosition) {
      // The first non-idle state adds one AUDIO_PLAYING occurrence, and an IDLE state removes
      // it.
      if (MediaPlayerState.BaseState.IDLE == (newState.baseState)) {
        // IDLE unregisters even when audioRegistered is false. Example: two non-idle states
        // followed by IDLE add one occurrence and then remove it; a second IDLE removes nothing
        // but still posts killerRunnable if no other task is held.
        audioRegistered = false;
        serviceTaskState.unregister(TaskType.AUDIO_PLAYING);
      } else if (!audioRegistered) {
        audioRegistered = true;
        serviceTaskState.register(TaskType.AUDIO_PLAYING);
      }
    }

    @Override
    public Type getType() {
      // Reports the SERVICE listener type to the state machine, which unregisterAllAudioListeners
      // matches against.
      return Type.SERVICE;
    }
  }
}
