/*
 * Serves paged exhibit lists to callers as futures of ExhibitListData, loading them through the
 * network sourcer and falling back to exhibits cached in the database when a first-page request
 * fails with an IOException. Each network response goes through a pipeline: cover images are
 * written to the database and resources are stripped, then a separate request for the list order
 * is started and its result stored, and finally the response is wrapped in ExhibitListData.
 * initExhibits checks cached exhibits against the server, forcing outdated ones to expire, and
 * asks the server which exhibits to precache. Those exhibits go to an ExhibitListDownloader that
 * create builds on a background-priority executor. The precache callback field is shared state:
 * create starts it on the provider executor, and each completion replaces it.
 */
package com.google.android.apps.cultural.content.provider;

import android.util.Log;

import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.concurrent.PausableFutureCallback;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.content.downloader.ExhibitDownloadTrackerProvider;
import com.google.android.apps.cultural.content.downloader.ExhibitListDownloader;
import com.google.android.apps.cultural.content.downloader.ExhibitResourceDownloader;
import com.google.android.apps.cultural.content.downloader.PrecachingNotificationManager;
import com.google.android.apps.cultural.content.downloader.PrecachingNotificationManager.PrecachingNotification;
import com.google.android.apps.cultural.content.provider.ResourceProvider.ProtoFunction;
import com.google.android.apps.cultural.content.sourcer.DBSourcer;
import com.google.android.apps.cultural.content.sourcer.NetworkRequestQueue;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.SourceEntry.Type;
import com.google.android.apps.cultural.content.sourcer.SourceEntryBuilder;
import com.google.android.apps.cultural.content.sourcer.WritableSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceRequests;
import com.google.android.apps.cultural.network.ObsoleteAppVersionException;
import com.google.android.apps.cultural.util.CulturalExecutors;
import com.google.android.apps.cultural.util.MicroscopeSecurityUtil;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.Exhibit;
import com.google.protos.micro.cultural.mobile.ExhibitWithResource;
import com.google.protos.micro.cultural.mobile.GetExhibitListResponse;
import com.google.protos.micro.cultural.mobile.GetExhibitStatusResponse;
import com.google.protos.micro.cultural.mobile.GetExhibitStatusResponse.ServerExhibitStatus;
import com.google.protos.micro.cultural.mobile.GetExhibitsToPrecacheResponse;
import com.google.protos.micro.cultural.mobile.MobileResponse.ResponseBody;
import com.google.protos.micro.cultural.mobile.Resource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Provides ExhibitListData based on device's connection to the Internet.
 */
public class ExhibitListDataProvider {

  private static final String TAG = "ci.ExhibitListProvider";

  private static final boolean DEBUG = false;

  /**
   * Used both by regular list requests and by the list-order request, since both are built with
   * the same request builder and read the same response field.
   */
  public static final ProtoFunction<GetExhibitListResponse> GET_EXHIBIT_LIST_FUNCTION =
      new ProtoFunction<GetExhibitListResponse>() {
        // Must run on the provider thread and rejects null bytes; yields null rather than failing
        // when the parsed body has no exhibit list.
        @Override
        public GetExhibitListResponse extract(byte[] bytes) throws InvalidProtocolBufferMicroException {
          SharedExtraPreconditions.checkProviderThread();
          Preconditions.checkNotNull(bytes);
          ResponseBody responseBody = new ResponseBody();
          responseBody.mergeFrom(bytes);
          return responseBody.hasGetExhibitList() ? responseBody.getGetExhibitList() : null;
        }
      };

  /**
   * Same parsing as GET_EXHIBIT_LIST_FUNCTION, but reads the my-exhibits field of the response
   * body; returns null when that field is absent.
   */
  private static final ProtoFunction<GetExhibitListResponse> GET_MY_EXHIBIT_LIST_FUNCTION =
      new ProtoFunction<GetExhibitListResponse>() {
        @Override
        public GetExhibitListResponse extract(byte[] bytes) throws InvalidProtocolBufferMicroException {
          SharedExtraPreconditions.checkProviderThread();
          Preconditions.checkNotNull(bytes);
          ResponseBody responseBody = new ResponseBody();
          responseBody.mergeFrom(bytes);
          return responseBody.hasGetMyExhibitList() ? responseBody.getGetMyExhibitList() : null;
        }
      };

  /**
   * Final stage of both list pipelines; wraps the response through setOnlineResponse. Requires the
   * provider thread and a non-null response.
   */
  protected static final Function<GetExhibitListResponse, ExhibitListData>
      GET_ONLINE_EXHIBIT_LIST_DATA_FUNCTION =
          new Function<GetExhibitListResponse, ExhibitListData>() {
            @Override
            public ExhibitListData apply(GetExhibitListResponse proto) {
              SharedExtraPreconditions.checkProviderThread();
              Preconditions.checkNotNull(proto);
              return new ExhibitListData.Builder().setOnlineResponse(proto).build();
            }
          };

  /**
   * Unlike the other parsers, this one neither checks the thread nor null-checks the bytes; it
   * returns null when the body has no precache list.
   */
  public static final ProtoFunction<GetExhibitsToPrecacheResponse>
      GET_EXHIBIT_TO_PRECACHE_FUNCTION =
          new ProtoFunction<GetExhibitsToPrecacheResponse>() {
            @Override
            public GetExhibitsToPrecacheResponse extract(byte[] bytes)
                throws InvalidProtocolBufferMicroException {
              ResponseBody responseBody = new ResponseBody();
              responseBody.mergeFrom(bytes);
              return responseBody.hasGetExhibitsToPrecache()
                      ? responseBody.getGetExhibitsToPrecache()
                      : null;
            }
          };

  /**
   * Parses the reply to the status request sent by validateExhibits; returns null when the body
   * lacks that field.
   */
  private static final ProtoFunction<GetExhibitStatusResponse> GET_EXHIBIT_STATUS_FUNCTION =
      new ProtoFunction<GetExhibitStatusResponse>() {
        @Override
        public GetExhibitStatusResponse extract(byte[] bytes) throws InvalidProtocolBufferMicroException {
          SharedExtraPreconditions.checkProviderThread();
          Preconditions.checkNotNull(bytes);
          ResponseBody responseBody = new ResponseBody();
          responseBody.mergeFrom(bytes);
          return responseBody.hasGetExhibitStatus() ? responseBody.getGetExhibitStatus() : null;
        }
      };

  // SEARCH BITS
  protected static final int SEARCH_OPTION_NO_COVER = 1 << 0;

  /**
   * Pipeline stage that only triggers getExhibitsOrderFromNetwork and passes the response through
   * unchanged; the all-exhibits pipeline uses it, getMyExhibits does not.
   */
  private final Function<GetExhibitListResponse, GetExhibitListResponse> getExhibitListOrderFunction =
      new GetExhibitListOrderFunction();

  /**
   * Pipeline stage that saves covers and clears resources on the response in place, then passes
   * the same object on.
   */
  private final Function<GetExhibitListResponse, GetExhibitListResponse>
      storeExhibitCoverImageFunction = new StoreExhibitCoverImageFunction();

  /**
   * Callback object called to precache all exhibits returned by the precaching server using the
   * exhibit precache downloader.
   */
  private PausableFutureCallback<GetExhibitsToPrecacheResponse> exhibitListPrecacheCallback =
      new PausableFutureCallback<>(
          new FutureCallback<GetExhibitsToPrecacheResponse>() {
            // Swapping in the copy from createNonExecutedCopy lets the next precacheExhibits call
            // attach a callback other than the one that just ran; on failure nothing is
            // downloaded.
            @Override
            public void onFailure(Throwable t) {
              exhibitListPrecacheCallback = exhibitListPrecacheCallback.createNonExecutedCopy();
            }

            @Override
            public void onSuccess(GetExhibitsToPrecacheResponse exhibitToPrecacheResponse) {
              // The field is replaced before the download starts, so a later precacheExhibits call
              // gets the new copy even if downloadExhibits throws.
              exhibitListPrecacheCallback = exhibitListPrecacheCallback.createNonExecutedCopy();
              exhibitPrecache.downloadExhibits(exhibitToPrecacheResponse.getExhibitToPrecacheList());
            }
          });

  /**
   * Database used for cover images, cached exhibits, the stored list order and purging of old
   * entries.
   */
  private final DBSourcer dbSourcer;
  /**
   * Receives the exhibits returned by the precache request.
   */
  private final ExhibitListDownloader exhibitPrecache;
  private final Executor providerExecutor;
  private final CorePreferences preferences;
  private final NetworkSourcer networkSourcer;
  private final ImageProvider imageProvider;
  private final PrecachingNotificationManager precachingNotificationManager;

  private ExhibitListDataProvider(
      DBSourcer dbSourcer,
      ExhibitListDownloader exhibitListPrecache,
      ListeningExecutorService providerExecutor,
      CorePreferences preferences,
      NetworkSourcer networkSourcer,
      ImageProvider imageProvider,
      PrecachingNotificationManager precachingNotificationManager) {
    this.dbSourcer = dbSourcer;
    this.exhibitPrecache = exhibitListPrecache;
    this.providerExecutor = providerExecutor;
    this.preferences = preferences;
    this.networkSourcer = networkSourcer;
    this.imageProvider = imageProvider;
    this.precachingNotificationManager = precachingNotificationManager;
  }

  /**
   * Public entry that builds the whole precaching chain from raw collaborators before delegating
   * to the package-private create.
   */
  public static ExhibitListDataProvider create(
      DBSourcer dbSourcer,
      WritableSourcer microscopeCacheSourcer,
      NetworkRequestQueue queue,
      ListeningScheduledExecutorService providerExecutor,
      CorePreferences preferences,
      ExhibitDataProvider exhibitDataProvider,
      NetworkSourcer networkSourcer,
      PrecachingNotification precachingNotification,
      ImageProvider imageProvider,
      MicroscopeSecurityUtil microscopeSecurityUtil,
      int screenWidth,
      int screenHeight) {
    // The single tracker provider is shared by the notification manager and by the resource
    // downloader built below.
    ExhibitDownloadTrackerProvider trackerProvider = new ExhibitDownloadTrackerProvider();
    PrecachingNotificationManager precachingNotificationManager =
        new PrecachingNotificationManager(trackerProvider, precachingNotification);
    return create(
        dbSourcer,
        createExhibitListPrecacheDownloader(
            exhibitDataProvider,
            createPrecacheDownloader(
                dbSourcer,
                microscopeCacheSourcer,
                providerExecutor,
                queue,
                microscopeSecurityUtil,
                trackerProvider,
                preferences,
                screenWidth,
                screenHeight),
            precachingNotificationManager),
        providerExecutor,
        preferences,
        networkSourcer,
        imageProvider,
        precachingNotificationManager);
  }

  /**
   * Takes a ready ExhibitListDownloader. Starting the precache callback is submitted to the
   * provider executor rather than run inline, so create returns without waiting for it.
   */
  static ExhibitListDataProvider create(
      DBSourcer dbSourcer,
      ExhibitListDownloader exhibitListPrecache,
      ListeningExecutorService providerExecutor,
      CorePreferences preferences,
      NetworkSourcer networkSourcer,
      ImageProvider imageProvider,
      PrecachingNotificationManager precachingNotificationManager) {
    final ExhibitListDataProvider exhibitProvider =
        new ExhibitListDataProvider(
            dbSourcer,
            exhibitListPrecache,
            providerExecutor,
            preferences,
            networkSourcer,
            imageProvider,
            precachingNotificationManager);
    providerExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            exhibitProvider.exhibitListPrecacheCallback.start();
          }
        });
    return exhibitProvider;
  }

  private static ExhibitListDownloader createExhibitListPrecacheDownloader(
      ExhibitDataProvider exhibitDataProvider,
      ExhibitResourceDownloader exhibitPrecacheDownloader,
      PrecachingNotificationManager precachingNotificationManager) {
    return new ExhibitListDownloader(
        exhibitDataProvider, exhibitPrecacheDownloader, precachingNotificationManager);
  }

  /**
   * Builds a parallel set of providers for precaching. All of them run on a BACKGROUND-priority
   * executor derived from the provider executor, with their own network sourcer at the same
   * priority.
   */
  private static ExhibitResourceDownloader createPrecacheDownloader(
      DBSourcer dbSourcer,
      WritableSourcer microscopeCacheSourcer,
      ListeningScheduledExecutorService providerExecutor,
      NetworkRequestQueue queue,
      MicroscopeSecurityUtil microscopeSecurityUtil,
      ExhibitDownloadTrackerProvider trackerProvider,
      CorePreferences preferences,
      int screenWidth,
      int screenHeight) {
    ListeningExecutorService downloadProviderExecutor =
        CulturalExecutors.createExecutorWithPriority(
            providerExecutor, Prioritized.Priority.BACKGROUND, preferences);
    NetworkSourcer downloadNetworkSourcer =
        new NetworkSourcer(queue, downloadProviderExecutor, Prioritized.Priority.BACKGROUND);
    // Resource providers backed by dbSourcer get the shared tracker provider, while the one backed
    // by the microscope cache below gets null.
    ResourceProvider dbResourceProvider =
        new ResourceProvider(
            dbSourcer, downloadNetworkSourcer, downloadProviderExecutor, trackerProvider);
    ResourceProvider cacheResourceProvider =
        new ResourceProvider(
            microscopeCacheSourcer, downloadNetworkSourcer, downloadProviderExecutor, null);

    // The image provider gets its own ResourceProvider over the same sourcer, executor and tracker
    // instead of reusing dbResourceProvider.
    ImageProvider downloadImageProvider =
        new ImageProvider(
            dbSourcer,
            new ResourceProvider(
                dbSourcer, downloadNetworkSourcer, downloadProviderExecutor, trackerProvider));

    ImagePyramidProvider downloadPyramidProvider = new ImagePyramidProvider(dbResourceProvider);

    MicroscopeParametersProvider parametersProvider =
        new MicroscopeParametersProvider(
            dbSourcer, microscopeCacheSourcer, dbResourceProvider, microscopeSecurityUtil);

    MicroscopeTileProvider downloadTileProvider =
        new MicroscopeTileProvider(
            dbSourcer,
            dbResourceProvider,
            cacheResourceProvider,
            parametersProvider,
            downloadProviderExecutor,
            microscopeSecurityUtil,
            screenWidth,
            screenHeight);

    MicroscopeTokenProvider downloadTokenProvider =
        new MicroscopeTokenProvider(
            parametersProvider,
            downloadNetworkSourcer,
            downloadProviderExecutor,
            microscopeSecurityUtil);

    AudioProvider downloadAudioProvider = new AudioProvider(dbResourceProvider);

    StreetViewProvider panoramaProvider = new StreetViewProvider(dbResourceProvider);

    return new ExhibitResourceDownloader(
        dbSourcer,
        downloadImageProvider,
        downloadPyramidProvider,
        downloadTileProvider,
        downloadTokenProvider,
        downloadAudioProvider,
        panoramaProvider,
        downloadProviderExecutor,
        preferences,
        trackerProvider);
  }

  /**
   * Returns a list of exhibits, starting at the first page or some other resume token if one is
   * specified.
   */
  public ListenableFuture<ExhibitListData> getExhibitList(
      final String locale, final byte[] resumeToken) {
    // Request the exhibit list without covers first.
    final ListenableFuture<ExhibitListData> exhibitListNoCovers =
        getExhibitListInternal(locale, resumeToken, ImmutableSet.of(SEARCH_OPTION_NO_COVER));

    // Example: for a page of 10 items where one cover lookup returns null, the list is fetched
    // again with no search options, so covers come back and the pipeline stores them. If all 10
    // covers are found, the first result is returned. Offline results skip the check entirely.
    // Each lookup is awaited with get() on the provider executor, one item at a time, stopping at
    // the first miss.
    return Futures.transform(
        exhibitListNoCovers,
        new AsyncFunction<ExhibitListData, ExhibitListData>() {
          @Override
          public ListenableFuture<ExhibitListData> apply(final ExhibitListData exhibitList)
              throws Exception {
            // If covers are missing from this list, retry getting the list of exhibits from the server.
            if (!exhibitList.isOffline()) {
              boolean missingCover = false;
              for (ExhibitListItemData exhibitItem : exhibitList.getItems()) {
                if (imageProvider.getExhibitCoverImage(exhibitItem.getExhibitId()).get() == null) {
                  missingCover = true;
                  break;
                }
              }
              if (missingCover) {
                Log.d(TAG, "At least one cover is missing, retrieving the whole list.");
                // The retry runs the full pipeline again, fallback included, with the same resume
                // token.
                return getExhibitListInternal(locale, resumeToken, ImmutableSet.<Integer>of());
              }
            }
            Log.d(TAG, "All covers are already cached.");
            return Futures.immediateFuture(exhibitList);
          }
        },
        providerExecutor);
  }

  /** Start getting the list of exhibits with the options specified in the search options param. */
  private ListenableFuture<ExhibitListData> getExhibitListInternal(
      String locale, final byte[] resumeToken, Iterable<Integer> searchOptions) {
    // The locale only has to be non-null; the request is built with a null query and does not use
    // the locale.
    Preconditions.checkNotNull(locale);
    Preconditions.checkNotNull(searchOptions);

    // Page size comes from preferences; passing {SEARCH_OPTION_NO_COVER}, that is {1}, requests
    // the list without covers.
    final SourceEntry sourceEntry =
        createGetExhibitListSourceEntry(
            null, resumeToken, preferences.getExhibitListRequestSize(), searchOptions);
    ListenableFuture<GetExhibitListResponse> protoFuture =
        networkSourcer.get(sourceEntry, GET_EXHIBIT_LIST_FUNCTION);

    // Purge stale data when the first page is requested.
    if (resumeToken == null) {
      // Runs once the request has been issued, without waiting for its response, and only for
      // requests with a null resume token.
      dbSourcer.purgeOldExhibits(
          preferences.getExhibitExpirationTimeInHours(), TimeUnit.HOURS);
      dbSourcer.purgeOldExhibitCovers(
          preferences.getExhibitExpirationTimeInHours(), TimeUnit.HOURS);
    }

    // Functions.compose(g, f) applies f first, so a response goes through
    // storeExhibitCoverImageFunction, then getExhibitListOrderFunction, then
    // GET_ONLINE_EXHIBIT_LIST_DATA_FUNCTION. Covers are therefore saved and resources cleared
    // before ExhibitListData sees the response.
    Function<GetExhibitListResponse, ExhibitListData> composedFunction =
        Functions.compose(
            Functions.compose(GET_ONLINE_EXHIBIT_LIST_DATA_FUNCTION, getExhibitListOrderFunction),
            storeExhibitCoverImageFunction);

    // Any failure of the request or of the pipeline reaches the fallback, which may replace it
    // with the cached offline list.
    return Futures.withFallback(
        Futures.transform(protoFuture, composedFunction), createAllOfflineExhibitsFallback(resumeToken));
  }

  /**
   * Returns a list of my exhibits, starting at the first page or some other resume token if one is
   * specified.
   */
  public ListenableFuture<ExhibitListData> getMyExhibits(String locale, byte[] resumeToken) {
    // Unlike the all-exhibits list, the locale goes into the source entry, no order request is
    // made and there is no offline fallback, so network failures reach the caller.
    SourceEntry sourceEntry =
        createGetMyExhibitsSourceEntry(locale, resumeToken, preferences.getExhibitListRequestSize());
    ListenableFuture<GetExhibitListResponse> protoFuture =
        networkSourcer.get(sourceEntry, GET_MY_EXHIBIT_LIST_FUNCTION);
    Function<GetExhibitListResponse, ExhibitListData> composedFunction =
        Functions.compose(GET_ONLINE_EXHIBIT_LIST_DATA_FUNCTION, storeExhibitCoverImageFunction);
    return Futures.transform(protoFuture, composedFunction);
  }

  /**
   * Initialize the exhibits by validating the ones that are cached locally and starting the
   * precaching of exhibits returned by the server.
   */
  public void initExhibits() {
    // Validation and precaching are started independently; neither waits for the other's network
    // request.
    validateExhibits();
    precacheExhibits();
  }

  public void clearAllCachedData() {
    dbSourcer.clearAllCachedData();
  }

  /**
   * Checks image, static street view and microscope image in that order, and returns the data of
   * the first one present with response code 1. A kind that is present but has another code falls
   * through to the next kind; null comes back if none qualifies.
   */
  private ByteStringMicro extractCoverFromResource(Resource resource) {
    // Only use the cover if it has loaded correctly.
    if (resource.hasImage() && resource.getImage().getResponseCode() == 1) {
      return resource.getImage().getData();
    } else if (resource.hasStaticStreetView()
        && resource.getStaticStreetView().getResponseCode() == 1) {
      return resource.getStaticStreetView().getData();
    } else if (resource.hasMicroscopeImage()
        && resource.getMicroscopeImage().getResponseCode() == 1) {
      return resource.getMicroscopeImage().getData();
    }
    return null;
  }

  /**
   * Mutates the list in place: every item loses its resources, whether or not a cover was saved.
   * An item with an empty resource list, or whose first resource yields no cover, gets no put.
   */
  void storeExhibitCoverImage(List<ExhibitWithResource> exhibitWithResourcesList) {
    for (ExhibitWithResource exhibitWithResource : exhibitWithResourcesList) {
      Exhibit exhibit = exhibitWithResource.getExhibit();
      // Store the first image in the list as the cover for this exhibit.
      if (!exhibitWithResource.getResourceList().isEmpty()) {
        ByteStringMicro coverByteStringMicro =
            extractCoverFromResource(exhibitWithResource.getResourceList().get(0));
        if (coverByteStringMicro != null) {
          final String imageCoverId =
              ResourceNameBuilder.getExhibitCoverImageName(exhibit.getId());
          // Stored as a DATA entry whose only non-empty name field is the cover name.
          SourceEntry sourceEntry =
              new SourceEntry(
                  "",
                  "",
                  "",
                  imageCoverId,
                  Type.DATA,
                  coverByteStringMicro.toByteArray());
          dbSourcer.put(sourceEntry);
        }
      }
      // We never care about getting the resources here, we only need the cover. This will reduce the
      // size used by this intermediate object.
      exhibitWithResource.clearResource();
    }
  }

  /**
   * Compare cached exhibits with the ones on the server and force the ones that are obsolete
   * to be stale.
   */
  private void validateExhibits() {
    Log.i(TAG, "validateExhibits");
    // The map of cached exhibits becomes the body of the status request.
    final Map<String, String> exhibits = dbSourcer.getCachedExhibits();

    ListenableFuture<Map<String, String>> future =
        Futures.transform(
            networkSourcer.get(createGetExhibitStatusSourceEntry(exhibits), GET_EXHIBIT_STATUS_FUNCTION),
            new AsyncFunction<GetExhibitStatusResponse, Map<String, String>>() {
              @Override
              public ListenableFuture<Map<String, String>> apply(GetExhibitStatusResponse response)
                  throws Exception {
                // Keyed by exhibit id, with the hash the server reported as the value.
                Map<String, String> invalidExhibitIds = Maps.newHashMap();
                int serverExhibitStatusCount = response.getServerExhibitStatusCount();
                Log.i(
                    TAG,
                    new StringBuilder(29)
                        .append("Exhibits to check:")
                        .append(serverExhibitStatusCount)
                        .toString());
                for (ServerExhibitStatus serverExhibitStatus :
                    response.getServerExhibitStatusList()) {
                  // Status 0 marks the exhibit valid and completes it in the notification manager;
                  // any other status queues it for expiry.
                  if (serverExhibitStatus.getExhibitStatus() == 0) {
                    // The exhibit is still valid.
                    precachingNotificationManager.finishExhibit(serverExhibitStatus.getExhibitId(), serverExhibitStatus.getExhibitHash());
                  } else {
                    invalidExhibitIds.put(
                        serverExhibitStatus.getExhibitId(),
                        serverExhibitStatus.getExhibitHash());
                  }
                }
                return Futures.immediateFuture(invalidExhibitIds);
              }
            });
    // A failed status request is only logged, so no cached exhibit is expired in that case.
    Futures.addCallback(
        future,
        new FutureCallback<Map<String, String>>() {
          @Override
          public void onFailure(Throwable t) {
            Log.w(TAG, "Error in validating", t);
          }

          @Override
          public void onSuccess(Map<String, String> exhibits) {
            // Runs on the provider executor; each invalid exhibit is expired along with the hash
            // the server reported for it.
            for (String exhibitId : exhibits.keySet()) {
              dbSourcer.forceExhibitToExpire(exhibitId, exhibits.get(exhibitId));
            }
          }
        },
        providerExecutor);
  }

  /**
   * Initialize the precaching process by getting the list of exhibits to precache from the server.
   */
  private void precacheExhibits() {
    Log.i(TAG, "precacheExhibits");
    final SourceEntry sourceEntry = createGetExhibitsToPrecacheSourceEntry();
    final ListenableFuture<GetExhibitsToPrecacheResponse> networkFuture =
        networkSourcer.get(sourceEntry, GET_EXHIBIT_TO_PRECACHE_FUNCTION);
    // The field is read when this call runs, so the callback attached is whichever copy the
    // previous completion installed, or the one started by create.
    Futures.addCallback(networkFuture, exhibitListPrecacheCallback, providerExecutor);
  }

  /**
   * Fire-and-forget request for the list order: no query or token, the order size from preferences
   * and no covers. On success its bytes are saved under the same source entry so
   * getAllOfflineExhibits can read them. Failures are ignored, and any order stored earlier stays
   * in place.
   */
  private void getExhibitsOrderFromNetwork() {
    Log.i(TAG, "getExhibitsOrderFromNetwork");
    final SourceEntry sourceEntry = createGetExhibitListOrderSourceEntry();
    ListenableFuture<GetExhibitListResponse> protoFuture =
        networkSourcer.get(sourceEntry, GET_EXHIBIT_LIST_FUNCTION);
    Futures.addCallback(
        protoFuture,
        new FutureCallback<GetExhibitListResponse>() {

          @Override
          public void onFailure(Throwable t) {}

          @Override
          public void onSuccess(GetExhibitListResponse response) {
            dbSourcer.put(
                new SourceEntryBuilder(sourceEntry).setBytes(response.toByteArray()).build());
          }
        });
  }

  /** Only call from tests. */
  ExhibitListDownloader getExhibitListDownloaderForTest() {
    SharedExtraPreconditions.isTestThread();
    return exhibitPrecache;
  }

  /**
   * query is always null when called from getExhibitListInternal; the first field names the list
   * resource.
   */
  private SourceEntry createGetExhibitListSourceEntry(
      String query,
      byte[] resumeToken,
      int exhibitListRequestSize,
      Iterable<Integer> searchOptions) {
    SourceEntry sourceEntry =
        new SourceEntry(
            ResourceNameBuilder.getExhibitListName(),
            "",
            "",
            "",
            Type.NETWORK_REQUEST,
            MobileServiceRequests.forGetExhibitList(
                    query, resumeToken, exhibitListRequestSize, searchOptions)
                .toByteArray());
    return sourceEntry;
  }

  /**
   * Both the request that fetches the order and the offline lookup of the stored order use this
   * builder, with the order size read from preferences on each call.
   */
  private SourceEntry createGetExhibitListOrderSourceEntry() {
    SourceEntry sourceEntry =
        new SourceEntry(
            ResourceNameBuilder.getExhibitListOrderName(),
            "",
            "",
            "",
            Type.NETWORK_REQUEST,
            MobileServiceRequests.forGetExhibitList(
                    null, null, preferences.getExhibitListOrderSize(), ImmutableList.of(SEARCH_OPTION_NO_COVER))
                .toByteArray());
    return sourceEntry;
  }

  /**
   * An ObsoleteAppVersionException is passed on unchanged as a failure; every other error goes to
   * getAllOfflineExhibits.
   */
  private FutureFallback<ExhibitListData> createAllOfflineExhibitsFallback(byte[] resumeToken) {
    return new FutureFallback<ExhibitListData>() {
      @Override
      public ListenableFuture<ExhibitListData> create(Throwable t) throws Exception {
        return t instanceof ObsoleteAppVersionException
            ? Futures.immediateFailedFuture(t)
            : getAllOfflineExhibits(resumeToken, t);
      }
    };
  }

  /** Return the cached exhibits that can be reused if the list of exhibits could not be fetched. */
  private ListenableFuture<ExhibitListData> getAllOfflineExhibits(byte[] resumeToken, Throwable t)
      throws Exception {
    ListenableFuture<ExhibitListData> future = null;
    // Only a first-page request that failed with an IOException gets the offline list. For
    // example, a lost connection on page one yields the cached exhibits, while the same failure on
    // a later page, or a non-IO error, fails the future with the original throwable.
    if (Preconditions.checkNotNull(t) instanceof IOException && resumeToken == null) {
      List<byte[]> byteBlobs =
          dbSourcer.getAllById(ResourceNameBuilder.getTrimmedExhibitWithResources());

      // get() blocks until the stored order is read; the order bytes and the trimmed exhibit blobs
      // together build the offline list.
      byte[] exhibitsOrder = dbSourcer.get(createGetExhibitListOrderSourceEntry()).get();

      ExhibitListData exhibitList =
          new ExhibitListData.Builder()
              .setOfflineItemsAndCalculateViewport(byteBlobs, exhibitsOrder)
              .build();
      future = Futures.immediateFuture(exhibitList);
    } else {
      future = Futures.immediateFailedFuture(t);
    }
    return future;
  }

  /**
   * Uses the my-exhibits name as both the first and fourth fields and carries the locale in the
   * third.
   */
  private SourceEntry createGetMyExhibitsSourceEntry(
      String locale, byte[] resumeToken, int exhibitListRequestSize) {
    SourceEntry sourceEntry =
        new SourceEntry(
            ResourceNameBuilder.getMyExhibitsName(),
            "",
            locale,
            ResourceNameBuilder.getMyExhibitsName(),
            Type.NETWORK_REQUEST,
            MobileServiceRequests.forGetMyExhibits(resumeToken, exhibitListRequestSize).toByteArray());
    return sourceEntry;
  }

  private SourceEntry createGetExhibitsToPrecacheSourceEntry() {
    SourceEntry sourceEntry =
        new SourceEntry(
            ResourceNameBuilder.getPrecacheExhibitsName(),
            "",
            "",
            ResourceNameBuilder.getPrecacheExhibitsName(),
            Type.NETWORK_REQUEST,
            MobileServiceRequests.forGetExhibitsToPrecache().toByteArray());
    return sourceEntry;
  }

  /**
   * Only the fourth field is set; the request body carries the given map of cached exhibits.
   */
  private SourceEntry createGetExhibitStatusSourceEntry(Map<String, String> exhibits) {
    return new SourceEntry(
        "",
        "",
        "",
        ResourceNameBuilder.getExhibitStatusName(),
        Type.NETWORK_REQUEST,
        MobileServiceRequests.forGetExhibitStatus(exhibits).toByteArray());
  }

  /**
   * Leaves the response untouched; its only effect is the side request for the list order, issued
   * each time a list response passes through.
   */
  private class GetExhibitListOrderFunction
      implements Function<GetExhibitListResponse, GetExhibitListResponse> {
    @Override
    public GetExhibitListResponse apply(GetExhibitListResponse response) {
      SharedExtraPreconditions.checkProviderThread();
      Preconditions.checkNotNull(response);
      // Fetch the exhibit list order from the network.
      getExhibitsOrderFromNetwork();
      return response;
    }
  }

  /**
   * Returns the same response object after storeExhibitCoverImage has saved covers and cleared its
   * resources.
   */
  private class StoreExhibitCoverImageFunction
      implements Function<GetExhibitListResponse, GetExhibitListResponse> {
    @Override
    public GetExhibitListResponse apply(GetExhibitListResponse response) {
      SharedExtraPreconditions.checkProviderThread();
      Preconditions.checkNotNull(response);
      storeExhibitCoverImage(response.getExhibitWithResourcesList());
      return response;
    }
  }
}
