/*
 * Serves Street View panoramas and their thumbnails from a local SQLite cache, and fetches and
 * stores them over the network when the cache has no entry. getPanorama and getPanoramaThumbnail
 * first check the stored status. A VALID entry is read on the executor. A NOT_FOUND entry is
 * requested through networkSourcer if DBHelper reports room for it. Any other status yields a
 * failed future. Network bytes pass through updateFromNetworkAndSave, which parses them into a
 * Resource and hands it to a handler that writes the payload to the database and returns it. Each
 * method opens its own database handle and closes it through closeDatabase, except that the
 * panorama read task takes over and closes the caller's handle.
 */
package com.google.android.apps.cultural.streetview.offline;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.cultural.content.provider.ResourceProvider;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceResourceRequests;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protos.micro.cultural.StreetViewLocation;
import com.google.protos.micro.cultural.mobile.Resource;
import com.google.protos.micro.cultural.mobile.Resource.StaticStreetView;
import com.google.protos.micro.cultural.mobile.Resource.StreetView;

import java.io.IOException;
import java.util.concurrent.Callable;

public class OfflineStreetViewClient implements OfflineStreetViewApi {

  private static final String TAG = "ci.OfflineStreetViewClient";
  private static final boolean DEBUG = true;

  /**
   * Built from the same openHelper in the constructor, so handle opening, reads, writes and
   * clearAllCachedData all go through one helper.
   */
  private final DBHelper dbHelper;
  private final StreetViewSQLiteOpenHelper openHelper;
  private final NetworkSourcer networkSourcer;
  /**
   * Runs cache reads for VALID entries, so the returned future does not make the caller wait on
   * the SQLite read.
   */
  private final ListeningExecutorService executor;

  public OfflineStreetViewClient(
      StreetViewSQLiteOpenHelper openHelper,
      NetworkSourcer networkSourcer,
      ListeningExecutorService executor) {
    this.openHelper = openHelper;
    this.dbHelper = new DBHelper(openHelper);
    this.networkSourcer = networkSourcer;
    this.executor = executor;
  }

  /**
   * Checks a panorama response and caches it under the pano id of the request it was built with,
   * not under any id carried in the response.
   */
  private class PanoramaResponseHandlerFunction
      implements AsyncFunction<Resource, Resource.StreetView> {

    private final StreetViewLocation request;

    public PanoramaResponseHandlerFunction(StreetViewLocation request) {
      this.request = request;
    }

    @Override
    public ListenableFuture<Resource.StreetView> apply(Resource streetViewResponse) {

      if (DEBUG) Log.d(TAG, "Get SV response: " + streetViewResponse);
      // A Resource without a street view makes apply throw, and Futures.transform turns that
      // exception into a failure of the future returned to the caller.
      if (!streetViewResponse.hasStreetView()) {
        if (DEBUG) Log.d(TAG, "IllegalStateException SV response: " + streetViewResponse);
        throw new IllegalStateException("Mismatch in counts - streetview != 1");
      }

      if (DEBUG) Log.d(TAG, "Get SV response: " + streetViewResponse);

      StreetView streetView = streetViewResponse.getStreetView();
      // The write finishes before the immediate future is returned, so a successful result means
      // the panorama has already been stored.
      dbHelper.writePanoramaToDatabase(request.getPanoramaId(), streetView);
      if (DEBUG) Log.d(TAG, "SV written.");
      return Futures.immediateFuture(streetView);
    }
  }

  /**
   * Thumbnail counterpart of the panorama handler: stores the static view under the request's pano
   * id and yields the raw image bytes instead of the proto.
   */
  private class ThumbnailResponseHandlerFunction
      implements AsyncFunction<Resource, byte[]> {

    private final StreetViewLocation request;

    public ThumbnailResponseHandlerFunction(StreetViewLocation request) {
      this.request = request;
    }

    @Override
    public ListenableFuture<byte[]> apply(Resource staticStreetViewResponse) {
      if (!staticStreetViewResponse.hasStaticStreetView()) {
        throw new IllegalStateException("Mismatch in counts - staticstreetview != 1");
      }

      if (DEBUG) Log.d(TAG, "Get SSV response: " + staticStreetViewResponse);

      StaticStreetView staticStreetView = staticStreetViewResponse.getStaticStreetView();
      // The request object is kept so this write can use it; dbHelper decides the full key, and
      // the lookups in this class pair the pano id with the view hash.
      dbHelper.writeThumbnailToDatabase(request.getPanoramaId(), staticStreetView);
      return Futures.immediateFuture(staticStreetView.getData().toByteArray());
    }
  }

  /** Generic function for handling responses from network requests */
  private <T> ListenableFuture<T> updateFromNetworkAndSave(
      SourceEntry sourceEntry,
      final AsyncFunction<Resource, T> storeFunction) {

    if (DEBUG) Log.d(TAG, "networkSourcer.get:" + sourceEntry);
    // The fetched bytes are parsed into a Resource. A null parse fails the chain with IOException;
    // otherwise the store function's future becomes the result, so saving and returning happen in
    // one chain.
    ListenableFuture<byte[]> response = networkSourcer.get(sourceEntry);
    return Futures.transform(
        response,
        new AsyncFunction<byte[], T>() {
          @Override
          public ListenableFuture<T> apply(byte[] result) throws Exception {
            if (DEBUG) Log.d(TAG, "Transform response");
            Resource resource = ResourceProvider.getResource(result);
            if (resource == null) {
              if (DEBUG) Log.d(TAG, "No data");
              throw new IOException("No data");
            }
            if (DEBUG) Log.d(TAG, "Apply: " + storeFunction);
            return storeFunction.apply(resource);
          }
        });
  }

  /**
   * Takes ownership of the handle opened by getPanorama and closes it in finally even when the
   * read throws. The handle therefore stays open until the executor has run this task.
   */
  private class ReadPanoFromDatabaseTask implements Callable<StreetView> {

    private final SQLiteDatabase db;
    private final String panoId;

    public ReadPanoFromDatabaseTask(SQLiteDatabase db, String panoId) {
      this.db = db;
      this.panoId = panoId;
    }

    @Override
    public StreetView call() throws Exception {
      try {
        return dbHelper.readPanoramaFromDatabase(db, panoId);
      } finally {
        closeDatabase(db);
      }
    }
  }

  /**
   * Opens its own readable database instead of taking one, because getPanoramaThumbnail closes its
   * handle in its finally block right after submitting this task.
   */
  private class ReadThumbnailFromDatabaseTask implements Callable<byte[]> {

    private final String panoId;
    private final String viewHash;

    public ReadThumbnailFromDatabaseTask(String panoId, String viewHash) {
      this.panoId = panoId;
      this.viewHash = viewHash;
    }

    @Override
    public byte[] call() throws Exception {
      if (DEBUG) Log.d(TAG, "In Call");
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      try {
        return dbHelper.readThumbnailFromDatabase(db, panoId, viewHash);
      } finally {
        if (DEBUG) Log.d(TAG, "Closing the db"+": "+panoId+" "+viewHash+" "+db);
        closeDatabase(db);
      }
    }
  }

  /**
   * The single place where handles are released; every method in this class closes its database
   * through here.
   */
  void closeDatabase(SQLiteDatabase db) {
    db.close();
  }

  @Override
  public int getOfflinePanoramaCount() {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    try {
      return dbHelper.getOfflinePanoramaCount(db);
    } finally {
      closeDatabase(db);
    }
  }

  @Override
  public PanoramaStatus getPanoramaStatus(String panoramaId) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    try {
      return dbHelper.getPanoramaStatus(db, panoramaId);
    } finally {
      closeDatabase(db);
    }
  }

  @Override
  public void deletePanorama(String panoramaId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      dbHelper.deletePanorama(db, panoramaId);
    } finally {
      closeDatabase(db);
    }
  }

  @Override
  public ListenableFuture<StreetView> getPanorama(StreetViewLocation request) {
    // Rejects both a missing id and an empty one, and reports the problem through a failed future
    // instead of throwing to the caller.
    if (!request.hasPanoramaId() || Strings.isNullOrEmpty(request.getPanoramaId())) {
      return Futures.immediateFailedFuture(
          new IllegalArgumentException("Input location must include a pano id"));
    }

    String panoramaId = request.getPanoramaId();
    if (DEBUG) Log.d(TAG, "Looking for pano " + panoramaId + " in the db");
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    PanoramaStatus status = dbHelper.getPanoramaStatus(db, panoramaId);
    if (DEBUG) Log.d(TAG, "Pano " + panoramaId + " status in the db: "+status);
    // Returns without closing db, since ReadPanoFromDatabaseTask closes it after its read.
    if (status == PanoramaStatus.VALID) { // Read data from SQLite asynchronously on execution service.
      return executor.submit(new ReadPanoFromDatabaseTask(db, panoramaId));
    }
    if (status == PanoramaStatus.NOT_FOUND) { // Check to see if we can store a new pano. Notify the error if not.
      try {
        if (dbHelper.canStoreNewPano(db)) {
          // Copies only the pano id, so the network request and the stored panorama depend on the
          // id alone, not on the heading, pitch or other fields of the caller's request.
          StreetViewLocation updatedRequest = new StreetViewLocation().setPanoramaId(panoramaId);
          StreetViewLocationData data = new StreetViewLocationData(updatedRequest);
          SourceEntry entry =
              new SourceEntry(
                  null,
                  null,
                  "",
                  ResourceNameBuilder.getStreetviewPanoName(data),
                  SourceEntry.Type.DATA,
                  MobileServiceResourceRequests.forOfflineStreetView(updatedRequest, null,
                      true).toByteArray());
          if (DEBUG) Log.d(TAG, "Reading pano " + panoramaId);
          return updateFromNetworkAndSave(entry, new PanoramaResponseHandlerFunction(updatedRequest));
        } else {
          if (DEBUG) Log.d(TAG, "No more offline panos can be stored");
          // When capacity is used up, the failure is a checked-future failure with the flag false;
          // UNKNOWN, PENDING and INVALID fall through to the failure below, which sets the flag
          // true.
          return Futures.immediateFailedCheckedFuture(
              new ImageryUnavailableException("No more offline panos can be stored", false));
        }
      } finally {
        // db is not used by the network chain, so it closes as soon as the request is started or
        // refused.
        closeDatabase(db);
      }
    }
    // Reached only for UNKNOWN, PENDING and INVALID, which get neither a cache read nor a network
    // fetch.
    closeDatabase(db);
    return Futures.immediateFailedFuture(
        new ImageryUnavailableException("Image is invalid or outdated: "+status, true));
  }

  @Override
  public ListenableFuture<byte[]> getPanoramaThumbnail(StreetViewLocation request) {
    if (!request.hasPanoramaId() || Strings.isNullOrEmpty(request.getPanoramaId())) {
      return Futures.immediateFailedFuture(
          new IllegalArgumentException("Input location must include a pano id"));
    }

    String panoramaId = request.getPanoramaId();
    // Every thumbnail lookup, status check and read in this class uses the pano id together with
    // this view hash.
    String viewHash = DBHelper.hashThumbnailView(request);

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    try {
      PanoramaStatus status = dbHelper.getThumbnailStatus(db, panoramaId, viewHash);
      if (status == PanoramaStatus.VALID) { // Read data from SQLite asynchronously on execution service.
        return executor.submit(new ReadThumbnailFromDatabaseTask(panoramaId, viewHash));
      }
      if (status == PanoramaStatus.NOT_FOUND) { // Check to see if we can store a new thumbnail.
        if (dbHelper.canStoreNewThumbnail(db)) {
          // Passes the caller's full request, unlike getPanorama, so the view fields reach both
          // the resource name and the network request.
          StreetViewLocationData data = new StreetViewLocationData(request);
          SourceEntry entry =
              new SourceEntry(
                  null,
                  null,
                  "",
                  ResourceNameBuilder.getStaticStreetViewName(data),
                  SourceEntry.Type.DATA,
                  MobileServiceResourceRequests.forOfflineStaticStreetView(request, null).toByteArray());
          return updateFromNetworkAndSave(entry, new ThumbnailResponseHandlerFunction(request));
        } else {
          return Futures.immediateFailedCheckedFuture(
              new ImageryUnavailableException("No more offline thumbnails can be stored", false));
        }
      }
      return Futures.immediateFailedFuture(
          new ImageryUnavailableException("Thumbnail is invalid or outdated: "+status, true));
    } finally {
      if (DEBUG) Log.d(TAG, "Closing the db(3): "+db);
      // Runs on every branch, VALID included, which is why the thumbnail read task opens its own
      // handle.
      closeDatabase(db);
    }
  }

  @Override
  public int getOfflineThumbnailCount() {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    try {
      return dbHelper.getOfflineThumbnailCount(db);
    } finally {
      closeDatabase(db);
    }
  }

  @Override
  public void deleteThumbnail(
      String panoramaId, double viewHeadingDegrees, double viewPitchDegrees, double viewFovDegrees) {
    // Rebuilds a location from the four values so that hashThumbnailView can derive the view hash
    // for a thumbnail that the caller identifies only by pano id and view angles.
    StreetViewLocation request =
        new StreetViewLocation()
            .setPanoramaId(panoramaId)
            .setHeading(viewHeadingDegrees)
            .setPitch(viewPitchDegrees)
            .setHorzFovDegrees(viewFovDegrees);
    String viewHash = DBHelper.hashThumbnailView(request);

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      dbHelper.deleteThumbnail(db, panoramaId, viewHash);
    } finally {
      closeDatabase(db);
    }
  }

  @Override
  public PanoramaStatus getThumbnailStatus(
      String panoramaId, double viewHeadingDegrees, double viewPitchDegrees, double viewFovDegrees) {
    // Same rebuild as deleteThumbnail, so a status query with the same four values as a deletion
    // looks up the same view hash.
    StreetViewLocation request =
        new StreetViewLocation()
            .setPanoramaId(panoramaId)
            .setHeading(viewHeadingDegrees)
            .setPitch(viewPitchDegrees)
            .setHorzFovDegrees(viewFovDegrees);
    String viewHash = DBHelper.hashThumbnailView(request);

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    try {
      return dbHelper.getThumbnailStatus(db, panoramaId, viewHash);
    } finally {
      closeDatabase(db);
    }
  }

  /**
   * Calls openHelper directly rather than going through dbHelper; no handle is opened or closed
   * here.
   */
  public void clearAllCachedData() {
    openHelper.clearAllData();
  }
}
