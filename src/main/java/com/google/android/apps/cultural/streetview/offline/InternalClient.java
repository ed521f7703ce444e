/*
 * Applies takedown, sync-loss and validity operations to the offline store through DBHelper and
 * forwards revalidation calls to a Revalidator. Each database method opens a writable database,
 * makes its updates, and closes the database in a finally block. The invalidation methods mark
 * thumbnails INVALID before panoramas and return only the number of panorama rows updated. Only
 * the id-list takedown runs its two updates inside one transaction.
 */
package com.google.android.apps.cultural.streetview.offline;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The main client implementation. Implements {@link InternalApi} based on the {@link DBHelper}.
 */
public class InternalClient implements InternalApi {
  private static final String TAG = "ci.InternalClient";
  // Only log non-critical information if debug is set
  private static final boolean DEBUG = true;

  private final DBHelper dbHelper;
  /**
   * Optional. When it is null, sync-loss events are not reported.
   */
  private final LogCallback logCallback;
  /**
   * May be null, as GcmIntentService passes when offline Street View is off. It must be non-null
   * before beginRevalidation or revalidateBatch is called.
   */
  private final Revalidator revalidator;

  public InternalClient(DBHelper dbHelper, Revalidator revalidator, LogCallback logCallback) {
    this.dbHelper = dbHelper;
    this.revalidator = revalidator;
    this.logCallback = logCallback;
  }

  @Override
  public int handleServerSyncLost() {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int invalidatedPanos = 0;
    try {
      if (DEBUG) {
        Log.d(TAG, "About to invalidate all panos / thumbs on sync loss or server request");
      }
      if (logCallback != null) {
        logCallback.logServerSyncLost();
      }
      // Thumbnails are updated first and their count is discarded. The method returns the panorama
      // count.
      dbHelper.updateAllThumbnailStates(db, PanoramaStatus.INVALID);
      invalidatedPanos = dbHelper.updateAllPanoStates(db, PanoramaStatus.INVALID);
    } finally {
      db.close();
    }
    return invalidatedPanos;
  }

  @Override
  public int handlePanoramaTakedown(ExistenceFilter existenceFilter) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int invalidatedPanos = 0;
    try {
      // Thumbnail and panorama ids are looked up separately against the same filter, because each
      // table may hold different ids.
      List<String> affectedThumbnailPanoIds =
          dbHelper.getThumbnailPanoIdsExistingIn(db, existenceFilter);
      int invalidatedThumbnailCount =
          dbHelper.updateThumbnailState(db, affectedThumbnailPanoIds, PanoramaStatus.INVALID);
      if (DEBUG) {
        // The log shows matched ids next to rows actually updated, so the two numbers can differ.
        Log.d(TAG, String.format("Existence filter invalidated %d thumbs, %d were updated",
            affectedThumbnailPanoIds.size(), invalidatedThumbnailCount));
      }
      List<String> affectedPanoIds = dbHelper.getPanoIdsExistingIn(db, existenceFilter);
      invalidatedPanos = dbHelper.updatePanoState(db, affectedPanoIds, PanoramaStatus.INVALID);
      if (DEBUG) {
        Log.d(TAG, String.format("Existence filter invalidated %d panos, %d were updated",
            affectedPanoIds.size(), invalidatedPanos));
      }
    } finally {
      db.close();
    }
    return invalidatedPanos;
  }

  @Override
  public int handlePanoramaTakedown(List<String> panoIds) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int invalidatedPanos = 0;
    try {
      // Both updates share one transaction. setTransactionSuccessful is reached only if both
      // succeed, so an exception rolls back the thumbnail change too. endTransaction must come
      // before close.
      db.beginTransaction();
      dbHelper.updateThumbnailState(db, panoIds, PanoramaStatus.INVALID);
      invalidatedPanos = dbHelper.updatePanoState(db, panoIds, PanoramaStatus.INVALID);
      db.setTransactionSuccessful();
      if (DEBUG) {
        Log.d(TAG, String.format("Got %d panos to invalidate, %d were updated",
            panoIds.size(), invalidatedPanos));
      }
    } finally {
      db.endTransaction();
      db.close();
    }
    return invalidatedPanos;
  }

  @Override
  public void extendValidityUsingBaseline(long timestampMillis) {
    if (DEBUG) {
      Log.d(TAG, String.format("About to reset validity using baseline: %d", timestampMillis));
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      // timestampMillis is the baseline handed to DBHelper, and no status changes are made here.
      dbHelper.extendPanoValidity(db, timestampMillis);
    } finally {
      db.close();
    }
  }
  
  @Override
  public void beginRevalidation() {
    revalidator.beginRevalidation();
  }

  @Override
  public ListenableFuture<Integer> revalidateBatch() {
    return revalidator.revalidateBatch();
  }
}
