package com.google.android.apps.cultural.streetview.offline;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.cultural.content.provider.ResourceProvider;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceResourceRequests;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

import java.io.IOException;
import java.util.List;

/**
 * A class to revalidate panoramas based on server pings.
 */
public class Revalidator {
  /** The number of panoramas to handle per batch for checking validity. */
  public static final int REVALIDATION_BATCH_SIZE_CHECK_VALIDITY = 25;
  /** The number of panoramas to handle per batch for getting new imagery. */
  public static final int REVALIDATION_BATCH_SIZE_FETCH_IMAGERY = 2;
  /** Fetched panoramas will have verbose additional logging output if true. */
  private static final boolean DEBUG = true;
  private static final String TAG = "ci.Revalidator";
  private final DBHelper dbHelper;
  private final NetworkSourcer networkSourcer;

  /**
   * Revalidates panos in the offline datastore.
   *
   * @param dbHelper The database helper.
   * @param networkSourcer Used for server ping and fetching to perform revalidation.
   */
  public Revalidator(DBHelper dbHelper, NetworkSourcer networkSourcer) {
    this.dbHelper = dbHelper;
    this.networkSourcer = networkSourcer;
  }

  /** Starts revalidation of panoramas in the offline datastore. */
  public void beginRevalidation() {
    Log.d(TAG, "Start revalidation.");
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      // Marks every non-valid pano as unknown so that revalidateBatch picks them up again, 25 at a
      // time, before any imagery is re-downloaded.
      dbHelper.setNonValidPanosStateUnknown(db);
    } finally {
      db.close();
    }
  }

  /**
   * Revalidates the next batch of panoramas in the offline datastore.
   *
   * @return the number of panoramas that were handled successfully.
   */
  public ListenableFuture<Integer> revalidateBatch() {
    // First, check the pano validity.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Order matters: the validity check always runs first. Imagery is fetched only on a call that
    // finds no unknown panos, so each stage needs repeated calls to finish.
    try {
      List<DBHelper.LocationAndOfflineVersion> panos =
          dbHelper.getUnknownPanoIdBatch(db, REVALIDATION_BATCH_SIZE_CHECK_VALIDITY);
      if (!panos.isEmpty()) {
        Log.d(TAG, panos.size() + " pano to revalidate.");
        return checkValidity(db, panos);
      }

      // If there was nothing to check, get new imagery.
      Log.d(TAG, "No pano to revalidate, trying to download the new versions.");
      return fetchImagery(db);
    } finally {
      db.close();
    }
  }

  /**
   * Handles a pano response to query for pending status.
   */
  private class CheckPanoramaValidityHandlerFunction implements AsyncFunction<byte[], Boolean> {
    private final DBHelper.LocationAndOfflineVersion request;

    public CheckPanoramaValidityHandlerFunction(DBHelper.LocationAndOfflineVersion request) {
      this.request = request;
    }

    @Override
    public ListenableFuture<Boolean> apply(byte[] result) throws Exception {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      // Holds its own reference so that the close below never closes the connection that other
      // validity handlers are still using.
      db.acquireReference();
      // Starts as handled. Only a response code with no case below counts as a failure.
      boolean success = true;
      try {
        cultural.mobile.Resource resource = ResourceProvider.getResource(result);
        if (resource != null && resource.hasStreetView()) {
          cultural.mobile.Resource.StreetView panorama = resource.getStreetView();
          switch (panorama.getResponseCode()) {
            // Ends in the same state as case 2.
            case 0:
              dbHelper.updatePanoState(db, request.location.getPanoId(), PanoramaStatus.PENDING);
              break;

            // Negative result: the pano has been invalidated.
            case 1:
              dbHelper.updatePanoState(db, request.location.getPanoId(), PanoramaStatus.INVALID);
              break;

            // Positive result. The pano is possibly updated. Let's record it so a refetch will be
            // triggered in batch.
            case 2:
              dbHelper.updatePanoState(db, request.location.getPanoId(), PanoramaStatus.PENDING);
              break;

            case 5:
              // Keeps the pano and resets its validity against the offline version stored for it.
              dbHelper.resetPanoValidity(
                  db, request.location.getPanoId(), request.offlineVersion);
              break;

            case 6:
              // Removes the pano row entirely instead of recording a state.
              dbHelper.deletePanorama(db, request.location.getPanoId());
              break;

            default:
              // The stored state is left untouched here, so the pano stays unknown and is not
              // counted as handled.
              Log.w(TAG, String.format("Got unexpected status in pano response: %s (%d)",
                  request.location.getPanoId(), panorama.getResponseCode()));
              success = false;
              break;
          }
        } else {
          // If it failed for some reason, stay pending.
          throw new IOException("No data");
        }
      } catch (IOException ioe) {
        // Any IOException in the try block, including the missing-resource case, puts the pano
        // back to PENDING before rethrowing. The rethrow fails this pano's future.
        dbHelper.updatePanoState(db, request.location.getPanoId(), PanoramaStatus.PENDING);
        throw ioe;
      } finally {
        db.close();
      }

      return Futures.immediateFuture(success);
    }
  }

  /**
   * Checks the validity of all panoramas on the server.
   */
  private ListenableFuture<Integer> checkValidity(
      SQLiteDatabase db, List<DBHelper.LocationAndOfflineVersion> panos) {
    List<ListenableFuture<Boolean>> transformedResults = Lists.newArrayList();

    // Sends one request per pano, so up to 25 requests run at once.
    for (DBHelper.LocationAndOfflineVersion pano : panos) {
      // The local ID is currently null (an arbitrary string "" will be used since URI parsing of
      // streetview://null/.. might be weird). Maybe storing the pano ID and using it here could
      // be good?
      SourceEntry sourceEntry = new SourceEntry(
          null,
          null,
          "",
          ResourceNameBuilder.getStreetviewPanoName(pano.location),
          SourceEntry.Type.DATA,
          MobileServiceResourceRequests.forOfflineStreetView(
              pano.location.toProto(), pano.offlineVersion, false /* require updates */)
              .toByteArray());

      // Passes false for requireUpdates, unlike the imagery fetch, because this request only asks
      // for the pano's status.
      ListenableFuture<Boolean> res =
          Futures.transform(networkSourcer.get(sourceEntry),
              new CheckPanoramaValidityHandlerFunction(pano));
      transformedResults.add(res);
    }

    // If any handler throws, allAsList fails and no count is delivered. Otherwise only true
    // results are counted. For example, 25 panos with 3 unexpected codes give 22.
    return Futures.transform(Futures.allAsList(transformedResults),
        new Function<List<Boolean>, Integer>() {
          @Override
          public Integer apply(List<Boolean> result) {
            return Iterables.frequency(result, true);
          }
        });
  }

  /**
   * Handles a pano response to fetch the pano imagery.
   */
  private class FetchPanoramaHandlerFunction implements AsyncFunction<byte[], Boolean> {
    private final StreetViewLocationData location;

    public FetchPanoramaHandlerFunction(StreetViewLocationData location) {
      this.location = location;
    }

    @Override
    public ListenableFuture<Boolean> apply(byte[] result) throws Exception {
      // Starts as not handled. Only a response code of 1 writes data.
      boolean success = false;
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try {
        cultural.mobile.Resource resource = ResourceProvider.getResource(result);
        if (resource != null && resource.hasStreetView()) {
          cultural.mobile.Resource.StreetView panorama = resource.getStreetView();
          // Any other code is logged and leaves the database unchanged, so the pano keeps its
          // state.
          if (panorama.getResponseCode() == 1 /* SUCCESSFUL */) {
            success = true;
            if (DEBUG) {
              Log.d(TAG, "Writing new version of " + location.getPanoId());
            }
            dbHelper.writePanoramaToDatabase(location.getPanoId(), panorama);
          } else {
            Log.d(TAG, "Unable to fetch new version of " + location.getPanoId() + ": " +
                  panorama.getResponseCode());
          }
        } else {
          // If it failed for some reason, stay pending.
          throw new IOException("No data");
        }
      } finally {
        db.close();
      }

      return Futures.immediateFuture(success);
    }
  }

  /**
   * Handles a thumbnail response to fetch the pano imagery.
   */
  private class FetchThumbnailHandlerFunction implements AsyncFunction<byte[], Boolean> {
    private final StreetViewLocationData location;

    public FetchThumbnailHandlerFunction(StreetViewLocationData location) {
      this.location = location;
    }

    @Override
    public ListenableFuture<Boolean> apply(byte[] result) throws IOException {
      boolean success = false;
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      try {
        cultural.mobile.Resource resource = ResourceProvider.getResource(result);
        if (resource != null && resource.hasStaticStreetView()) {
          cultural.mobile.Resource.StaticStreetView thumbnail = resource.getStaticStreetView();
          // Same rule as for panoramas: only a code of 1 stores the thumbnail.
          if (thumbnail.getResponseCode() == 1 /* SUCCESSFUL */) {
            success = true;
            if (DEBUG) {
              Log.d(TAG, "Writing new thumbnail for " + location.getPanoId());
            }
            dbHelper.writeThumbnailToDatabase(location.getPanoId(), thumbnail);
          } else {
            Log.d(TAG, "Unable to fetch new thumbnail for " + location.getPanoId() + ": " +
                  thumbnail.getResponseCode());
          }
        } else {
          // If it failed for some reason, stay pending.
          throw new IOException("No data");
        }
      } finally {
        db.close();
      }

      return Futures.immediateFuture(success);
    }
  }

  /**
   * Fetches the pano imagery.
   */
  private ListenableFuture<Integer> fetchImagery(SQLiteDatabase db) {
    // Each call handles at most 2 panos and 2 thumbnails, so at most 4 requests run at once.
    List<DBHelper.LocationAndOfflineVersion> panos =
        dbHelper.getPanoToReacquireBatch(db, REVALIDATION_BATCH_SIZE_FETCH_IMAGERY);
    List<DBHelper.LocationAndOfflineVersion> thumbnails =
        dbHelper.getThumbnailToReacquireBatch(db, REVALIDATION_BATCH_SIZE_FETCH_IMAGERY);
    Log.d(TAG, panos.size() + " pano and " + thumbnails.size() + " thumbnail to re-download");

    // Returns 0 without any network call when both queues are empty. A 0 from the combined future
    // can also mean that every fetch failed.
    if (panos.isEmpty() && thumbnails.isEmpty()) {
      return Futures.immediateFuture(0);
    }

    List<ListenableFuture<Boolean>> transformedResults = Lists.newArrayList();

    // Note that we don't need to reinsert pending state to the database and that it will stay
    // unchanged.
    for (DBHelper.LocationAndOfflineVersion pano : panos) {
      SourceEntry sourceEntry = new SourceEntry(
          null,
          null,
          "",
          ResourceNameBuilder.getStreetviewPanoName(pano.location),
          SourceEntry.Type.DATA,
          MobileServiceResourceRequests.forOfflineStreetView(
              pano.location.toProto(), pano.offlineVersion, true /* requireUpdates */)
              .toByteArray());

      ListenableFuture<Boolean> res =
          Futures.transform(networkSourcer.get(sourceEntry),
              new FetchPanoramaHandlerFunction(pano.location));
      transformedResults.add(res);
    }

    for (DBHelper.LocationAndOfflineVersion thumbnail : thumbnails) {
      SourceEntry sourceEntry = new SourceEntry(
          null,
          null,
          "",
          ResourceNameBuilder.getStaticStreetViewName(thumbnail.location),
          SourceEntry.Type.DATA,
          MobileServiceResourceRequests.forOfflineStaticStreetView(
              thumbnail.location.toProto(), thumbnail.offlineVersion)
              .toByteArray());

      ListenableFuture<Boolean> res =
          Futures.transform(networkSourcer.get(sourceEntry),
              new FetchThumbnailHandlerFunction(thumbnail.location));
      transformedResults.add(res);
    }

    // Panos and thumbnails are counted together. For example, 2 panos and 2 thumbnails with one
    // failed code give 3.
    return Futures.transform(Futures.allAsList(transformedResults),
        new Function<List<Boolean>, Integer>() {
          @Override
          public Integer apply(List<Boolean> result) {
            return Iterables.frequency(result, true);
          }
        });
  }
}
