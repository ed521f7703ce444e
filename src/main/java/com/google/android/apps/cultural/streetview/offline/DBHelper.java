package com.google.android.apps.cultural.streetview.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.cultural.util.SystemTimeSource;
import com.google.android.apps.cultural.util.TimeSource;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.protos.micro.cultural;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helper for storing datamodel to database.
 */
public class DBHelper {

  private static final String TAG = "ci.DBHelper";

  private static final boolean DEBUG = true;

  private static final String PANO_TABLE_NAME = "panorama";
  private static final String THUMBNAIL_TABLE_NAME = "thumbnail";

  private static final String PANO_ID_COL_NAME = "pano_id";
  private static final String STATUS_COL_NAME = "status";
  private static final String LATITUDE_COL_NAME = "latitude";
  private static final String LONGITUDE_COL_NAME = "longitude";
  private static final String METADATA_COL_NAME = "metadata";
  private static final String OFFLINE_VERSION_COL_NAME = "offline_version";
  private static final String TTL_SECONDS_COL_NAME = "ttl_seconds";
  private static final String CLIENT_EXPIRY_COL_NAME = "client_expire_timestamp";
  private static final String PANO_ZOOM_LEVEL_COL_NAME = "zoom_level";
  private static final String PANO_PROTO_COL_NAME = "streetview_proto";
  /**
   * Same column name as CLIENT_EXPIRY_COL_NAME. This lets the %s-table statements that use
   * CLIENT_EXPIRY_COL_NAME run unchanged against the thumbnail table.
   */
  private static final String THUMBNAIL_CLIENT_EXPIRY_COL_NAME = "client_expire_timestamp";
  private static final String THUMBNAIL_DATA_COL_NAME = "data";
  private static final String THUMBNAIL_FOV_COL_NAME = "view_horz_fov";
  private static final String THUMBNAIL_HASH_COL_NAME = "view_hash";
  private static final String THUMBNAIL_HEADING_COL_NAME = "view_heading";
  private static final String THUMBNAIL_PITCH_COL_NAME = "view_pitch";

  private static final String[] STATUS_COLUMN = {"status"};
  /**
   * ID_COLUMN[0] serves as the pano id column in the where clauses below, so it must stay equal to
   * PANO_ID_COL_NAME.
   */
  private static final String[] ID_COLUMN = {"pano_id"};
  /**
   * The order here fixes the cursor indices in readPanoramaFromDatabase: 0 status, 1 expiry, 2
   * metadata, 3 zoom, 5 proto. Reordering these columns breaks that method.
   */
  private static final String[] PANO_QUERY_COLUMNS =
      new String[]{STATUS_COL_NAME, CLIENT_EXPIRY_COL_NAME, METADATA_COL_NAME,
                   PANO_ZOOM_LEVEL_COL_NAME, OFFLINE_VERSION_COL_NAME, PANO_PROTO_COL_NAME};

  /**
   * The order fixes the indices in readThumbnailFromDatabase: 0 status, 1 expiry, 3 data.
   */
  private static final String[] THUMBNAIL_QUERY_COLUMNS =
      new String[]{STATUS_COL_NAME, THUMBNAIL_CLIENT_EXPIRY_COL_NAME,
          OFFLINE_VERSION_COL_NAME, THUMBNAIL_DATA_COL_NAME};

  /**
   * Index 0 is the pano id and index 1 is the offline version, as read in getPanoToReacquireBatch.
   */
  private static final String[] PANO_REVALIDATION_BATCH_COLUMNS = {
    PANO_ID_COL_NAME, OFFLINE_VERSION_COL_NAME
  };
  /**
   * Indices 0 to 4 are read in this order by getThumbnailToReacquireBatch.
   */
  private static final String[] THUMBNAIL_REVALIDATION_BATCH_COLUMNS = {
    PANO_ID_COL_NAME,
    THUMBNAIL_HEADING_COL_NAME,
    THUMBNAIL_PITCH_COL_NAME,
    THUMBNAIL_FOV_COL_NAME,
    OFFLINE_VERSION_COL_NAME
  };

  /**
   * The create methods do not check these caps; callers check them through canStoreNewPano and
   * canStoreNewThumbnail.
   */
  public static final int MAX_OFFLINE_PANORAMAS = 10000;
  public static final int MAX_OFFLINE_THUMBNAILS = 20000;

  private static final String[] ID_STATUS_COLUMNS = {PANO_ID_COL_NAME, STATUS_COL_NAME};

  /**
   * The %d is replaced by the base timestamp in ms. Only rows whose status is VALID get a new
   * expiry of base + ttl_seconds * 1000. For example, a base of 1,000,000 and a ttl of 60 gives
   * 1,060,000.
   */
  private static final String SQL_EXTEND_EXPIRY =
      "UPDATE " + PANO_TABLE_NAME + " SET " +
          CLIENT_EXPIRY_COL_NAME + "= %d + (" + TTL_SECONDS_COL_NAME + " * 1000) " +
          "WHERE " + STATUS_COL_NAME + " = " + PanoramaStatus.VALID.ordinal();

  /**
   * Formatted with the table name (%s) and the current time in ms (%d). It marks every row whose
   * expiry is strictly earlier INVALID, whatever its previous status. The read methods treat now
   * >= expiry as expired, so a row whose expiry equals now is refused on read but left untouched
   * here.
   */
  private static final String SQL_UPDATE_VALIDITY_FOR_EXPIRY =
      "UPDATE %s SET " +
          STATUS_COL_NAME + " = " + PanoramaStatus.INVALID.ordinal() + " " +
          "WHERE " + CLIENT_EXPIRY_COL_NAME + " < %d";

  /**
   * Applied to both tables through %s. Bind order is offline version, then current time in ms,
   * then pano id. Each row's new expiry comes from its own ttl_seconds, so thumbnails of one pano
   * can end up with different expiries.
   */
  private static final String SQL_RESET_VALIDITY =
      "UPDATE %s SET " +
          STATUS_COL_NAME + " = " + PanoramaStatus.VALID.ordinal() + ", " +
          OFFLINE_VERSION_COL_NAME + " = ?, " +
          CLIENT_EXPIRY_COL_NAME + " = ? + (" + TTL_SECONDS_COL_NAME + " * 1000) " +
          "WHERE " + PANO_ID_COL_NAME + " = ?";

  private static final String SQL_UNKNOWN_PANO =
      "SELECT " + PANO_ID_COL_NAME + ", MIN (" + OFFLINE_VERSION_COL_NAME + ") FROM " +
          "(SELECT " + PANO_ID_COL_NAME + ", " + OFFLINE_VERSION_COL_NAME + "    " +
          "FROM " + THUMBNAIL_TABLE_NAME + "    " +
          "WHERE " + STATUS_COL_NAME + "=? " +

          "UNION ALL " +

          "SELECT " + PANO_ID_COL_NAME + ", " + OFFLINE_VERSION_COL_NAME + "    " +
          "FROM " + PANO_TABLE_NAME + "    " +
          "WHERE " + STATUS_COL_NAME + "=?) " +

          "GROUP BY " + PANO_ID_COL_NAME;

  /**
   * All timestamps and expiry checks go through this clock, so tests can control "now" through
   * setTimeSource.
   */
  private TimeSource timeSource;
  private final SQLiteOpenHelper openHelper;
  private XmlPullParser xmlParser;

  public DBHelper(SQLiteOpenHelper openHelper) {
    this.openHelper = openHelper;
    this.timeSource = new SystemTimeSource();
  }

  ///////// Helpers to be used elsewhere in this package ///////////

  /**
   * Set the helper object for pullparser.This is used only for testing.
   */
  void setXmlParserForTest(XmlPullParser parser) {
    this.xmlParser = parser;
  }

  /**
   * Replaces the time source used for timestamps and expiry checks.
   */
  void setTimeSource(TimeSource timeSource) {
    this.timeSource = timeSource;
  }

  /**
   * Restores the system clock after a test has replaced it.
   */
  void resetTimeSource() {
    this.timeSource = new SystemTimeSource();
  }

  /**
   * Helper method to retrieve a Cursor for the given columns in the panorama
   * table.
   * 
   * @param columns
   *          the columns to fetch
   * @param orderBy
   *          row order
   */
  Cursor createCursorFor(final SQLiteDatabase db, String[] columns, String orderBy) {
    // A null selection returns every row of the panorama table.
    return db.query(PANO_TABLE_NAME, columns, null, null, null, null, orderBy, null);
  }

  /**
   * Overloaded helper method for database queries. For specified table name,
   * return a cursor to the requested columns of all rows.
   * 
   * @param db
   *          database to query
   * @param tableName
   *          table name
   * @param columns
   *          string array of column names
   * @param orderBy
   *          row order
   * @return Cursor
   */
  Cursor createCursorFor(final SQLiteDatabase db, final String tableName,
      String[] columns, String orderBy) {
    return db.query(tableName, columns, null, null, null, null, orderBy, null);
  }

  /**
   * Create a cursor using the specified panorama id, and return array of
   * requested columns.
   * 
   * @param db
   *          database to query
   * @param tableName
   *          table name
   * @param panoId
   *          the pano id
   * @param requestedColumns
   *          String array of requested columns
   * @return Cursor
   */
  Cursor createCursorForPanoId(SQLiteDatabase db, String tableName, String panoId,
      String[] requestedColumns) {
    final String selection = PANO_ID_COL_NAME + " = ?";
    // The id is bound as an argument, so it is matched as a literal value.
    return db.query(tableName, requestedColumns, selection, new String[] {panoId}, null, null, null, null);
  }

  /**
   * Create a cursor using the specified latitude/longitude coordinates, and
   * return array of requested columns.
   * 
   * @param db
   *          database to query
   * @param tableName
   *          table name
   * @param latitude
   *          the latitude of the desired panorama
   * @param longitude
   *          the longitude of the desired panorama
   * @param requestedColumns
   *          String array of requested columns
   * @return Cursor
   */
  Cursor createCursorForPano(SQLiteDatabase db, String tableName, int latitude, int longitude,
      String[] requestedColumns) {
    final String selection =
        LATITUDE_COL_NAME + " = ? AND " + LONGITUDE_COL_NAME + " = ?";
    return db.query(tableName, requestedColumns, selection,
        new String[]{String.valueOf(latitude), String.valueOf(longitude)}, null, null, null, null);
  }

  /**
   * Create a cursor using the specified panorama id, thumbnail hash string,
   * and return array of requested columns.
   *
   * @param db
   *          database to query
   * @param panoId
   *          the pano id
   * @param thumbnailHash
   *          the hashed string representing the thumbnail
   * @param requestedColumns
   *          string array of table column names requested
   * @return Cursor
   */
  Cursor createCursorForPanoThumbnail(SQLiteDatabase db, String panoId, String thumbnailHash,
      String[] requestedColumns) {
    final String selection = PANO_ID_COL_NAME + " = ? AND " + THUMBNAIL_HASH_COL_NAME + " = ?";
    return db.query(THUMBNAIL_TABLE_NAME, requestedColumns, selection, new String[] {panoId, thumbnailHash}, null, null, null, null);
  }

  /**
   * Create a cursor using the specified latitude/longitude coordinates, as well as the thumbnail
   * hash string, and return array of requested columns.
   *
   * @param db
   *          database to query
   * @param latitude
   *          the latitude of the desired panorama
   * @param longitude
   *          the longitude of the desired panorama
   * @param thumbnailHash
   *          the hashed string representing the thumbnail
   * @param requestedColumns
   *          string array of table column names requested
   * @return Cursor
   */
  Cursor createCursorForPanoThumbnail(SQLiteDatabase db, int latitude, int longitude, String thumbnailHash,
                            String[] requestedColumns) {
    final String selection =
        LATITUDE_COL_NAME + " = ? AND " + LONGITUDE_COL_NAME + " = ? AND " + THUMBNAIL_HASH_COL_NAME + " = ?";
    return db.query(THUMBNAIL_TABLE_NAME, requestedColumns, selection,
        new String[]{String.valueOf(latitude), String.valueOf(longitude), thumbnailHash}, null, null, null, null);
  }

  /**
   * Create a cursor using the specified lat/lng, and return array of requested columns, including
   * status and panorama_id.
   *
   * @param db
   *          database to query
   * @param latitude
   *          the latitude of the desired panorama
   * @param longitude
   *          the longitude of the desired panorama
   * @return Cursor
   */
  Cursor createCursorForPanoIdLookup(SQLiteDatabase db, int latitude, int longitude) {
    final String selection =
        LATITUDE_COL_NAME + " = ? AND " + LONGITUDE_COL_NAME + " = ?";
    return db.query(PANO_TABLE_NAME, ID_STATUS_COLUMNS, selection,
        new String[]{String.valueOf(latitude), String.valueOf(longitude)}, null, null, null, null);
  }

  /**
   * Returns whether more panoramas can be stored in the database.
   *
   * @param db
   *          database to query
   * @return whether more panoramas can be stored
   */
  boolean canStoreNewPano(final SQLiteDatabase db) {
    // For example, a count of 9999 allows another panorama and a count of 10000 does not.
    return getOfflinePanoramaCount(db) < MAX_OFFLINE_PANORAMAS;
  }

  /**
   * Returns whether more thumbnails can be stored in the database.
   *
   * @param db
   *          database to query
   * @return whether more thumbnails can be stored
   */
  boolean canStoreNewThumbnail(final SQLiteDatabase db) {
    return getOfflineThumbnailCount(db) < MAX_OFFLINE_THUMBNAILS;
  }

  /**
   * Asserts that a transaction is in-progress.
   *
   * @param db
   *          database to query.
   */
  void enforceActiveTransaction(final SQLiteDatabase db) {
    // Writes that rely on this throw instead of running outside a caller's transaction.
    if (!db.inTransaction()) {
      throw new IllegalStateException("There is no database transaction in progress");
    }
  }

  /**
   * Delegates to the open helper, which opens or creates the database on first use.
   */
  SQLiteDatabase getReadableDatabase() {
    return openHelper.getReadableDatabase();
  }

  SQLiteDatabase getWritableDatabase() {
    return openHelper.getWritableDatabase();
  }

  ///////// Publicly available API elements ///////////

  public static String hashThumbnailView(final cultural.StreetViewLocation location) {

    // Heading, FOV and pitch are rounded to whole numbers and fed in that fixed order. Views
    // within rounding of each other share a hash: a heading of 9.6 and one of 10.4 both hash as
    // 10. Changing the order or the rounding changes every hash, and stored thumbnails would no
    // longer be found.
    final HashFunction hasher = Hashing.sha1();
    return hasher.newHasher()
        .putLong(Math.round(location.getHeading()))
        .putLong(Math.round(location.getHorzFovDegrees()))
        .putLong(Math.round(location.getPitch()))
        .hash()
        .toString();
  }

  //---------------------
  // Database read/query
  //---------------------

  /**
   * Gets the number of panoramas stored in the database.
   *
   * @param db
   *          database to query
   * @return the number of panoramas stored
   */
  public int getOfflinePanoramaCount(final SQLiteDatabase db) {
    // Counts every row regardless of status, so INVALID and UNKNOWN rows still count toward the
    // storage caps.
    final Cursor cursor = db.query(PANO_TABLE_NAME, null, null, null, null, null, null);
    try {
      return cursor.getCount();
    } finally {
      cursor.close();
    }
  }

  /**
   * Gets the number of thumbnails stored in the database.
   *
   * @param db
   *          database to query
   * @return the number of thumbnails stored
   */
  public int getOfflineThumbnailCount(final SQLiteDatabase db) {
    final Cursor cursor = db.query(THUMBNAIL_TABLE_NAME, null, null, null, null, null, null);
    try {
      return cursor.getCount();
    } finally {
      cursor.close();
    }
  }

  /**
   * Gets the stored pano ids that parse as valid under the specified filter and stored in the
   * specified table.
   *
   * @param db
   *          database to query
   * @param tableName
   *          table name
   * @param filter
   *          the filter immediately applied, becomes invalid subsequently
   * @return the stored pano ids that parse as valid under filter
   */
  private List<String> getPanoIdsExistingInTable(SQLiteDatabase db, String tableName, ExistenceFilter filter) {
    // Thumbnail rows can share a pano id, so for the thumbnail table the same id can appear
    // several times in the result. Each id is tested through its murmur2 hash.
    final Cursor cursor = createCursorFor(db, tableName, ID_COLUMN, null);
    final List<String> affectedPanoIds = new ArrayList<String>();

    try {
      while (cursor.moveToNext()) {
        final String panoId = cursor.getString(0);
        if (filter.exists(ExistenceFilter.murmur2(panoId))) {
          affectedPanoIds.add(panoId);
        }
      }
    } finally {
      cursor.close();
    }

    return affectedPanoIds;
  }

  /**
   * Gets the stored pano ids that parse as valid under the specified filter.
   *
   * @param db
   *          database to query
   * @param filter
   *          the filter immediately applied, becomes invalid subsequently
   * @return the stored pano ids that parse as valid under filter
   */
  List<String> getPanoIdsExistingIn(SQLiteDatabase db, ExistenceFilter filter) {
    return getPanoIdsExistingInTable(db, PANO_TABLE_NAME, filter);
  }

  /**
   * Gets the stored thumbnail pano ids that parse as valid under the specified filter.
   *
   * @param db
   *          database to query
   * @param filter
   *          the filter immediately applied, becomes invalid subsequently
   * @return the stored thumbnail pano ids that parse as valid under filter
   */
  List<String> getThumbnailPanoIdsExistingIn(SQLiteDatabase db, ExistenceFilter filter) {
    return getPanoIdsExistingInTable(db, THUMBNAIL_TABLE_NAME, filter);
  }

  /**
   * Updates the state of records in the database that parse as true for the
   * specified filter.
   * 
   * @param filter
   *          the filter immediately applied, becomes invalid subsequently
   * @param newState
   *          the new state to write into records for which the filter
   *          evaluates to true
   */
  void updateStateForAffectedPanos(SQLiteDatabase db, ExistenceFilter filter, PanoramaStatus newState) {
    updatePanoState(db, getPanoIdsExistingIn(db, filter), newState);
  }

  /**
   * Updates the state of the single record in the database.
   * 
   * @param panoId
   *          pano id for the specified location
   * @param newState
   *          the new state to write into the record
   */
  int updatePanoState(final SQLiteDatabase db, final String panoId, final PanoramaStatus newState) {
    final ContentValues values = new ContentValues();
    values.put(STATUS_COL_NAME, String.valueOf(newState.ordinal()));

    int count = db.update(PANO_TABLE_NAME, values, PANO_ID_COL_NAME + "=?", new String[]{panoId});
    // Every thumbnail of the pano is counted, so the result can exceed 1.
    count += db.update(THUMBNAIL_TABLE_NAME, values, PANO_ID_COL_NAME + "=?", new String[]{panoId});
    return count;
  }

  // Wraps each id in SQL quotes, doubling embedded quotes so the id stays a literal.
  private List<String> quoteStrings(List<String> strings) {
    return Lists.transform(strings, new Function<String, String>() {
      @Override
      public String apply(final String string) {
        // Wraps each id in quotes and doubles any embedded quote, so O'Brien becomes 'O''Brien'.
        // Null is passed through unchanged. Lists.transform returns a lazy view, so this runs
        // again each time the list is read.
        return string == null ? string : "'" + string.replace("'", "''") + "'";
      }
    });
  }

  private int updateStates(SQLiteDatabase db,
                           String tableName,
                           List<String> panoIds,
                           PanoramaStatus newState) {
    enforceActiveTransaction(db);
    final ContentValues cv = new ContentValues();
    cv.put(STATUS_COL_NAME, String.valueOf(newState.ordinal()));
    // The ids are inlined as quoted literals rather than bound, because the length of the IN list
    // varies. An active transaction is required.
    return db.update(
        tableName,
        cv,
        PANO_ID_COL_NAME + " IN (" + Joiner.on(',').join(quoteStrings(panoIds)) + ")",
        null);
  }

  int updatePanoState(SQLiteDatabase db, List<String> panoIds, PanoramaStatus newState) {
    int count = updateStates(db, PANO_TABLE_NAME, panoIds, newState);
    count += updateStates(db, THUMBNAIL_TABLE_NAME, panoIds, newState);
    // A mismatch is only logged; the updates are kept.
    if (count != panoIds.size()) {
      Log.w(TAG, String.format("Only updated %d rows of %d - suspicious", count, panoIds.size()));
    }
    return count;
  }

  int updateThumbnailState(SQLiteDatabase db, List<String> panoIds, PanoramaStatus newState) {
    return updateStates(db, THUMBNAIL_TABLE_NAME, panoIds, newState);
  }

  /**
   * Changes every row, with no transaction check.
   */
  int updateAllPanoStates(SQLiteDatabase db, PanoramaStatus newState) {
    final ContentValues cv = new ContentValues();
    cv.put(STATUS_COL_NAME, String.valueOf(newState.ordinal()));
    return db.update(PANO_TABLE_NAME, cv, null, null);
  }

  int updateAllThumbnailStates(SQLiteDatabase db, PanoramaStatus newState) {
    final ContentValues cv = new ContentValues();
    cv.put(STATUS_COL_NAME, String.valueOf(newState.ordinal()));
    return db.update(THUMBNAIL_TABLE_NAME, cv, null, null);
  }

  /**
   * Get the panorama status from metadata database using the given panoId.
   *
   * @param db
   *          database to query
   * @param panoId
   *          the pano id of a StreetViewPanorama
   */
  public PanoramaStatus getPanoramaStatus(SQLiteDatabase db, final String panoId) {
    final Cursor cursor = createCursorForPanoId(db, PANO_TABLE_NAME, panoId, STATUS_COLUMN);
    try {
      if (cursor.moveToFirst()) {
        // Status is stored as the enum ordinal. Reordering the PanoramaStatus constants changes
        // the meaning of existing rows, and an ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        return PanoramaStatus.values()[cursor.getInt(0)];
      }
      return PanoramaStatus.NOT_FOUND;
    } finally {
      cursor.close();
    }
  }

  /**
   * Get the panorama status from metadata database using the location.
   *
   * @param db
   *          database to query
   * @param latitude
   *          the latitude of a StreetViewPanorama
   * @param longitude
   *          the longitude of a StreetViewPanorama
   */
  public PanoramaStatus getPanoramaStatus(SQLiteDatabase db, int latitude, int longitude) {
    final Cursor cursor = createCursorForPano(db, PANO_TABLE_NAME, latitude, longitude, STATUS_COLUMN);
    try {
      // If several rows share these coordinates, the first row in no defined order decides the
      // result.
      if (cursor.moveToFirst()) {
        return PanoramaStatus.values()[cursor.getInt(0)];
      }
      return PanoramaStatus.NOT_FOUND;
    } finally {
      cursor.close();
    }
  }

  /**
   * Get the thumbnail status from metadata database using the given panoId.
   *
   * @param db
   *          database to query
   * @param panoId
   *          the pano id of a StreetViewPanorama
   * @param thumbnailHash
   *          the thumbnail hash
   */
  public PanoramaStatus getThumbnailStatus(SQLiteDatabase db, final String panoId, String thumbnailHash) {
    final Cursor cursor = createCursorForPanoThumbnail(db, panoId, thumbnailHash, STATUS_COLUMN);
    try {
      if (cursor.moveToFirst()) {
        if (DEBUG) {
          int state = cursor.getInt(0);
          Log.d(TAG, "Thumbnail for " + panoId + " state: " + state);
        }
        return PanoramaStatus.values()[cursor.getInt(0)];
      }
      return PanoramaStatus.NOT_FOUND;
    } finally {
      cursor.close();
    }
  }

  /**
   * Get the thumbnail status from metadata database using the location.
   *
   * @param db
   *          database to query
   * @param latitude
   *          the latitude of the associated pano
   * @param longitude
   *          the longitude of the associated pano
   * @param thumbnailHash
   *          the thumbnail hash
   */
  public PanoramaStatus getThumbnailStatus(SQLiteDatabase db, int latitude, int longitude, String thumbnailHash) {
    final Cursor cursor = createCursorForPanoThumbnail(db, latitude, longitude, thumbnailHash, STATUS_COLUMN);
    try {
      if (cursor.moveToFirst()) {
        return PanoramaStatus.values()[cursor.getInt(0)];
      }
      return PanoramaStatus.NOT_FOUND;
    } finally {
      cursor.close();
    }
  }

  //---------------------
  // Database write/mutate
  //---------------------

  private long createPanoramaInternal(
      SQLiteDatabase db,
      String panoramaId,
      cultural.mobile.Resource.StreetView streetView,
      int latitude,
      int longitude,
      String xml,
      int zoomLevel,
      long offlineVersion,
      long maxAgeSeconds,
      PanoramaStatus status) {
    ContentValues cv = new ContentValues();
    cv.put(PANO_ID_COL_NAME, panoramaId);
    cv.put(STATUS_COL_NAME, Integer.valueOf(status.ordinal()));
    cv.put(LATITUDE_COL_NAME, Integer.valueOf(latitude));
    cv.put(LONGITUDE_COL_NAME, Integer.valueOf(longitude));
    cv.put(METADATA_COL_NAME, xml);
    cv.put(OFFLINE_VERSION_COL_NAME, Long.valueOf(offlineVersion));
    cv.put(TTL_SECONDS_COL_NAME, Long.valueOf(maxAgeSeconds));
    // For example, now = 1,000,000 ms and maxAge = 3600 s gives an expiry of 4,600,000.
    cv.put(CLIENT_EXPIRY_COL_NAME,
        Long.valueOf(timeSource.currentTimeMillis() + (1000l * maxAgeSeconds)));
    cv.put(PANO_ZOOM_LEVEL_COL_NAME, Integer.valueOf(zoomLevel));
    cv.put(PANO_PROTO_COL_NAME, streetView.toByteArray());
    // CONFLICT_REPLACE replaces a row that violates a uniqueness constraint instead of failing.
    // Returns the new row id, or -1 on error.
    return db.insertWithOnConflict(PANO_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Creates a new panoramic thumbnail image in the local database.  This is a completely opaque
   * byte array, and not map tile.
   *
   * @param db
   *          database to write.
   * @param panoramaId
   *          the pano id of a StreetViewPanorama that the thumbnail is associated with.
   * @param offlineVersion
   *          the version of the thumbnail at download time. Used to determine if a new version
   *          should be downloaded.
   * @param thumbnailHash
   *          the hashed value of the view parameters.
   * @param maxAgeSeconds
   *          the max age of the thumbnail in the server.
   * @param heading
   *          the pano yaw
   * @param pitch
   *          the pano pitch
   * @param horzFov
   *          the pano horizontal field of view
   * @param data
   *          the bitmap contents in bytes
   */
  public long createPanoramaThumbnail(SQLiteDatabase db, String panoramaId,
                                      long offlineVersion, String thumbnailHash, PanoramaStatus status,
                                      long maxAgeSeconds, double heading, double pitch,
                                      double horzFov, byte[] data) {
    // Stores the thumbnail at coordinates 0,0.
    return createPanoramaThumbnail(db, panoramaId, offlineVersion, thumbnailHash,
                                    0, 0, status, maxAgeSeconds, heading, pitch, horzFov, data);
  }

  /**
   * Creates a new panoramic thumbnail image in the local database.  This is a completely opaque
   * byte array, and not map tile.
   *
   * @param db
   *          database to write.
   * @param panoramaId
   *          the pano id of a StreetViewPanorama that the thumbnail is associated with.
   * @param offlineVersion
   *          the version of the thumbnail at download time. Used to determine if a new version
   *          should be downloaded.
   * @param thumbnailHash
   *          the hashed value of the view parameters.
   * @param latitude
   *          the latitude of the thumbnail at E7 format
   * @param longitude
   *          the longitude of the thumbnail at E7 format
   * @param maxAgeSeconds
   *          the max age of the thumbnail in the server.
   * @param heading
   *          the pano yaw
   * @param pitch
   *          the pano pitch
   * @param horzFov
   *          the pano horizontal field of view
   * @param data
   *          the bitmap contents in bytes
   */
  public long createPanoramaThumbnail(SQLiteDatabase db, String panoramaId,
                                      long offlineVersion, String thumbnailHash, int latitude, int longitude,
                                      PanoramaStatus status, long maxAgeSeconds, double heading,
                                      double pitch, double horzFov, byte[] data) {

    enforceActiveTransaction(db);

    final ContentValues cv = new ContentValues();
    cv.put(PANO_ID_COL_NAME, panoramaId);
    cv.put(LATITUDE_COL_NAME, Integer.valueOf(latitude));
    cv.put(LONGITUDE_COL_NAME, Integer.valueOf(longitude));
    cv.put(THUMBNAIL_HASH_COL_NAME, thumbnailHash);
    cv.put(OFFLINE_VERSION_COL_NAME, Long.valueOf(offlineVersion));
    cv.put(STATUS_COL_NAME, Integer.valueOf(status.ordinal()));
    cv.put(THUMBNAIL_HEADING_COL_NAME, Double.valueOf(heading));
    cv.put(THUMBNAIL_PITCH_COL_NAME, Double.valueOf(pitch));
    cv.put(THUMBNAIL_FOV_COL_NAME, Double.valueOf(horzFov));
    cv.put(THUMBNAIL_DATA_COL_NAME, data);

    cv.put(TTL_SECONDS_COL_NAME, Long.valueOf(maxAgeSeconds));
    // Expiry is now + maxAgeSeconds * 1000 ms. With a maxAge of 0, the row is already expired on
    // the next read, because reads reject now >= expiry.
    long expiryTime = timeSource.currentTimeMillis() + maxAgeSeconds * 1000;
    cv.put(THUMBNAIL_CLIENT_EXPIRY_COL_NAME, Long.valueOf(expiryTime));
    return db.insertWithOnConflict(THUMBNAIL_TABLE_NAME, null, cv,
                                   SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Creates a new panorama in the local database. Must be called in a transaction.
   * 
   * @param db
   *          database to write.
   * @param panoramaId
   *          string id of the panorama in the remote Google server.
   * @param streetView
   *          the {@link cultural.mobile.Resource.StreetView} proto.
   * @param xml
   *          the metadata as XML
   * @param zoomLevel
   *          the zoom level of the data
   * @param offlineVersion
   *          the version of the server-side data that was used to create this panorama model
   * @param maxAgeSeconds
   *          the maximum life of this panorama entry
   */
  public long createPanorama(SQLiteDatabase db,
      String panoramaId,
      cultural.mobile.Resource.StreetView streetView,
      String xml,
      int zoomLevel,
      long offlineVersion,
      long maxAgeSeconds,
      PanoramaStatus status) {

    enforceActiveTransaction(db);
    // Stores the panorama at coordinates 0,0. A 0,0 lookup matches every row written this way.
    return createPanorama(db, panoramaId, streetView, 0, 0, xml, zoomLevel, offlineVersion, maxAgeSeconds, status);
  }

  public long createPanorama(SQLiteDatabase db,
                             String panoramaId,
                             cultural.mobile.Resource.StreetView streetView,
                             int latitude,
                             int longitude,
                             String xml,
                             int zoomLevel,
                             long offlineVersion,
                             long maxAgeSeconds,
                             PanoramaStatus status) {

    enforceActiveTransaction(db);
    return createPanoramaInternal(db,
                                  panoramaId,
                                  streetView,
                                  latitude,
                                  longitude,
                                  xml,
                                  zoomLevel,
                                  offlineVersion,
                                  maxAgeSeconds,
                                  status);
  }

  /**
   * Updates only the listed columns. The client expiry and the coordinates keep their old values,
   * so a new ttl only takes effect at the next extendPanoValidity or resetPanoValidity. This
   * method does not check for an active transaction.
   */
  public void updatePanorama(SQLiteDatabase db, String panoramaId,
      cultural.mobile.Resource.StreetView streetView,
      String xml, int zoomLevel, long serverTimestamp, long maxAgeSeconds,
      PanoramaStatus status) {

    final ContentValues values = new ContentValues();
    values.put(METADATA_COL_NAME, xml);
    values.put(PANO_ZOOM_LEVEL_COL_NAME, zoomLevel);
    values.put(OFFLINE_VERSION_COL_NAME, serverTimestamp);
    values.put(TTL_SECONDS_COL_NAME, maxAgeSeconds);
    values.put(STATUS_COL_NAME, status.ordinal());
    values.put(PANO_PROTO_COL_NAME, streetView.toByteArray());

    // If no row has this id, nothing is written and nothing is reported.
    db.update(PANO_TABLE_NAME, values, ID_COLUMN[0] + "=?", new String[]{panoramaId});
  }

  /**
   * Deletes a given panorama record from the database.
   * 
   * @param db
   *          database to write.
   * @param panoramaId
   *          the panorama id in the Google remote servers
   */
  public void deletePanorama(SQLiteDatabase db, String panoramaId) {
    // Removes the panorama together with all of its thumbnails. This method opens no transaction
    // of its own.
    db.delete(PANO_TABLE_NAME, ID_COLUMN[0] + "=?", new String[]{panoramaId});
    db.delete(THUMBNAIL_TABLE_NAME, ID_COLUMN[0] + "=?", new String[]{panoramaId});
  }

  /**
   * Deletes a given thumbnail record from the database, for the given view hash.
   *
   * @param db
   *          database to write.
   * @param panoramaId
   *          the panorama id in the Google remote servers.
   * @param viewHash
   *          hash representing the StreetViewLocation fields.
   */
  public void deleteThumbnail(SQLiteDatabase db, String panoramaId, String viewHash) {
    db.delete(THUMBNAIL_TABLE_NAME,
      ID_COLUMN[0] + "=? AND " + THUMBNAIL_HASH_COL_NAME + "=?",
      new String[]{panoramaId, viewHash});
  }

  /**
   * Deletes all thumbnails for the given pano id from the database, returning the number deleted.
   *
   * @param db
   *          database to write
   * @param panoId
   *          the panorama id in the Google remote servers
   * @return the number of deleted views
   */
  public int deleteThumbnailsForPano(SQLiteDatabase db, String panoId) {
    return db.delete(THUMBNAIL_TABLE_NAME, ID_COLUMN[0] + "=?", new String[]{panoId});
  }

  /**
   * Updates the offline version stored in the database for the specified
   * panorama.
   * 
   * @param db
   *          database to write.
   * @param panoramaId
   *          the panorama id in the Google Remote server
   * @param newVersion
   *          new offline version
   */
  public void updatePanoramaOfflineVersion(SQLiteDatabase db, String panoramaId, long newVersion) {

    final ContentValues values = new ContentValues();
    values.put(OFFLINE_VERSION_COL_NAME, newVersion);
    db.update(PANO_TABLE_NAME, values, ID_COLUMN[0] + "=?", new String[]{panoramaId});
  }

  //---------------------
  // Read / write cycle
  //---------------------

  /**
   * Writes the panorama into the database, creating it or updating the record with the same id.
   * 
   * @param streetView
   *          the entire StreetView proto which includes panorama metadata
   */
  void writePanoramaToDatabase(String panoramaId, cultural.mobile.Resource.StreetView streetView) {

    final SQLiteDatabase writableDb = getWritableDatabase();
    writableDb.beginTransaction();

    try {
      // This delete commits because setTransactionSuccessful is called before returning; without
      // it, endTransaction in the finally block would roll the delete back. Any other response
      // code is stored as VALID.
      if (streetView.getResponseCode() == 6) {
        // OK they do not have metadata for us...
        deletePanorama(writableDb, panoramaId);
        writableDb.setTransactionSuccessful();
        return;
      }

      // The existence check and the write share this transaction, so they see the same state.
      if (getPanoramaStatus(writableDb, panoramaId) == PanoramaStatus.NOT_FOUND) {
        createPanorama(writableDb,
            panoramaId,
            streetView,
            streetView.getXml(),
            streetView.getZoomLevel(),
            streetView.getOfflineVersion(),
            streetView.getMaxAgeS(),
            PanoramaStatus.VALID);
      } else {
        updatePanorama(writableDb,
            panoramaId,
            streetView,
            streetView.getXml(),
            streetView.getZoomLevel(),
            streetView.getOfflineVersion(),
            streetView.getMaxAgeS(),
            PanoramaStatus.VALID);
      }

      // If an exception escapes before this line, endTransaction rolls back all writes.
      writableDb.setTransactionSuccessful();

    } finally {
      writableDb.endTransaction();
    }
  }

  void writeThumbnailToDatabase(String panoramaId, cultural.mobile.Resource.StaticStreetView thumbnail) {
    final SQLiteDatabase writableDb = getWritableDatabase();
    writableDb.beginTransaction();

    try {
      if (thumbnail.getResponseCode() == 6) {
        // OK they do not have thumbnail for us...
        deletePanorama(writableDb, panoramaId);
        writableDb.setTransactionSuccessful();
        return;
      }

      final cultural.StreetViewLocation location = thumbnail.getStreetViewLocation();
      // A location without coordinates is stored at 0,0, the same value the overloads without
      // coordinates write.
      int latE7 = location.hasCoordinates() ? StreetViewLocationData.toE7(location.getCoordinates().getLat()) : 0;
      int lngE7 = location.hasCoordinates() ? StreetViewLocationData.toE7(location.getCoordinates().getLng()) : 0;

      // This must hash the same way as readThumbnailFromDatabase(db, panoId, location), or stored
      // views cannot be looked up again.
      final String hashString = hashThumbnailView(thumbnail.getStreetViewLocation());

      createPanoramaThumbnail(writableDb,
                              panoramaId,
                              thumbnail.getOfflineVersion(),
                              hashString,
                              latE7,
                              lngE7,
                              PanoramaStatus.VALID,
                              thumbnail.getMaxAgeS(),
                              thumbnail.getStreetViewLocation().getHeading(),
                              thumbnail.getStreetViewLocation().getPitch(),
                              thumbnail.getStreetViewLocation().getHorzFovDegrees(),
                              thumbnail.getData().toByteArray());

      writableDb.setTransactionSuccessful();

    } finally {
      writableDb.endTransaction();
    }
  }

  /**
   * Gets the panoramic metadata from the local repository.
   * 
   * @param db
   *          database to query
   * @param expectedPanoramaId
   *          the string panorama id to look up
   * @return the stored StreetView proto, or null if none is stored
   */
  public cultural.mobile.Resource.StreetView readPanoramaFromDatabase(SQLiteDatabase db, String expectedPanoramaId)
      throws ImageryUnavailableException, IOException {

    final Cursor cursor = createCursorForPanoId(db, PANO_TABLE_NAME, expectedPanoramaId, PANO_QUERY_COLUMNS);

    try {
      if (!cursor.moveToFirst()) {
        return null;
      }

      final PanoramaStatus status = PanoramaStatus.values()[cursor.getInt(0)];
      final long expiryTime = cursor.getLong(1);
      final String metadata = cursor.getString(2); // XML
      final int zoomLevel = cursor.getInt(3);

      // The comparison is inclusive: a row whose expiry equals now counts as expired. Callers get
      // null when no row exists, but this exception when a row exists and is invalid or expired.
      if (status != PanoramaStatus.VALID || timeSource.currentTimeMillis() >= expiryTime) {
        throw new ImageryUnavailableException("Panorama has expired or is invalid", true);
      }

      final cultural.mobile.Resource.StreetView streetView = new cultural.mobile.Resource.StreetView();
      streetView.mergeFrom(cursor.getBlob(5));
      return streetView;

    } finally {
      cursor.close();
    }
  }

  /**
   * Gets the thumbnail image from the local repository.
   *
   * @param db
   *          database to query
   * @param panoId
   *          the string panorama id of the thumbnail
   * @param location
   *          the view whose hash identifies the thumbnail
   */
  public byte[] readThumbnailFromDatabase(SQLiteDatabase db, String panoId, cultural.StreetViewLocation location)
      throws ImageryUnavailableException {

    final String viewHash = hashThumbnailView(location);
    return readThumbnailFromDatabase(db, panoId, viewHash);
  }

  public byte[] readThumbnailFromDatabase(SQLiteDatabase db, String panoramaId, String viewHash)
      throws ImageryUnavailableException {

    final Cursor cursor = createCursorForPanoThumbnail(db, panoramaId, viewHash, THUMBNAIL_QUERY_COLUMNS);

    try {
      if (!cursor.moveToFirst()) {
        return null;
      }

      final PanoramaStatus status = PanoramaStatus.values()[cursor.getInt(0)];
      final long expiryTime = cursor.getLong(1);
      final byte [] bytes = cursor.getBlob(3);

      // Same inclusive expiry rule as the panorama read. A missing row returns null instead of
      // throwing.
      if (status != PanoramaStatus.VALID || timeSource.currentTimeMillis() >= expiryTime) {
        if (DEBUG) {
          Log.d(TAG, "Status: " + status + "; expiryTime: " + expiryTime);
        }

        throw new ImageryUnavailableException("Thumbnail has expired or is invalid", true);
      }

      return bytes;

    } finally {
      cursor.close();
    }
  }

  /**
   * Extends the expiry of valid panoramas from the given base time, then invalidates the
   * panoramas that have expired.
   *
   * @param db
   *          database to write.
   * @param expiryTimestampBase the base value for updated timestamp
   */
  public void extendPanoValidity(SQLiteDatabase db, final long expiryTimestampBase) {

    // The expiry extension must run before the invalidation. An extension from a base in the past
    // can still leave the expiry before now, and the second statement then marks that row INVALID.
    // For example, with a base of now minus 2 hours and a ttl of 3600 seconds, the new expiry is
    // now minus 1 hour, so the row becomes INVALID. Rows that are not VALID keep their old expiry
    // and can be invalidated by the second statement too.
    db.beginTransaction();
    try {
      // Extend expiry of valid records
      db.execSQL(String.format(SQL_EXTEND_EXPIRY, expiryTimestampBase));

      // Invalidate the records that have expired (must be done after above)
      db.execSQL(String.format(SQL_UPDATE_VALIDITY_FOR_EXPIRY,
          PANO_TABLE_NAME, timeSource.currentTimeMillis()));

      db.setTransactionSuccessful();

    } finally {
      db.endTransaction();
    }
  }

  /**
   * Sets the new expiry and offline version for a given panorama
   *
   * @param db
   *          database to write.
   * @param panoramaId
   *          the panorama id
   * @param offlineVersion
   *          the offline version to set
   */
  public void resetPanoValidity(final SQLiteDatabase db, final String panoramaId,
      final long offlineVersion) {

    // Both tables get the same version and the same "now" within one transaction, so a pano and
    // its thumbnails are revalidated together or not at all.
    db.beginTransaction();
    try {
      final String now = String.valueOf(timeSource.currentTimeMillis());

      db.execSQL(String.format(SQL_RESET_VALIDITY, PANO_TABLE_NAME),
          new String[]{String.valueOf(offlineVersion), now, panoramaId});

      db.execSQL(String.format(SQL_RESET_VALIDITY, THUMBNAIL_TABLE_NAME),
          new String[]{String.valueOf(offlineVersion), now, panoramaId});

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Pairs a location with the offline version read from the same row.
   */
  public static class LocationAndOfflineVersion {
    public final StreetViewLocationData location;
    public final long offlineVersion;

    public LocationAndOfflineVersion(StreetViewLocationData location, long offlineVersion) {
      this.location = location;
      this.offlineVersion = offlineVersion;
    }
  }

  /**
   * Marks non-valid panos as 'unknown' after expiring outdated ones, returning the number marked.
   *
   * @param db
   *        , the writable database
   * @return the number marked for revalidation
   */
  public int setNonValidPanosStateUnknown(SQLiteDatabase db) {
    // Expired rows are first marked INVALID, then every non-VALID row becomes UNKNOWN, including
    // the ones just invalidated. The count includes rows that were already UNKNOWN. Only the
    // panorama table is touched.
    int affected = 0;
    db.beginTransaction();
    try {

      // Invalidate the records that have expired
      db.execSQL(String.format(SQL_UPDATE_VALIDITY_FOR_EXPIRY,
          PANO_TABLE_NAME, timeSource.currentTimeMillis()));

      // Set all non-valid records as unknown
      final ContentValues values = new ContentValues();
      values.put(STATUS_COL_NAME, String.valueOf(PanoramaStatus.UNKNOWN.ordinal()));
      affected = db.update(PANO_TABLE_NAME, values, "status <> ?",
          new String[]{String.valueOf(PanoramaStatus.VALID.ordinal())});

      db.setTransactionSuccessful();

      Log.d(TAG, String.format("%d pano(s) marked unknown and need validation", affected));
    } finally {
      db.endTransaction();
    }

    return affected;
  }

  /**
   * Gets a next batch of unknown pano IDs for revalidation from the writable database
   *
   * @param db
   *          the writable database.
   * @param batchSize
   *          the batch size
   */
  public List<LocationAndOfflineVersion> getUnknownPanoIdBatch(SQLiteDatabase db, int batchSize) {
    final List<LocationAndOfflineVersion> locatedVersions = new ArrayList<LocationAndOfflineVersion>();
    // Both status placeholders take the same value: the first for the thumbnail rows, the second
    // for the panorama rows; the last one is the batch size. UNION ALL keeps duplicates from the
    // two tables.
    final Cursor cursor = db.rawQuery(SQL_UNKNOWN_PANO + " LIMIT ?", new String[] {
        String.valueOf(PanoramaStatus.UNKNOWN.ordinal()),
        String.valueOf(PanoramaStatus.UNKNOWN.ordinal()),
        String.valueOf(batchSize)
    });

    try {
      // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never runs
      // and an empty list is returned.
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        final StreetViewLocationData location = new StreetViewLocationData(
            new cultural.StreetViewLocation().setPanoramaId(cursor.getString(0)));

        locatedVersions.add(new LocationAndOfflineVersion(location, cursor.getLong(1)));
      }
    } catch (RuntimeException e) {
      Log.e(TAG, "Error in batch query", e);
      throw e;
    } finally {
      cursor.close();
    }

    return locatedVersions;
  }

  /**
   * Gets a next batch of stored pano IDs for validity reacquisition from the writable database
   *
   * @param db
   *          the writable database.
   * @param batchSize
   *          The size of the resulting batch.
   */
  public List<LocationAndOfflineVersion> getPanoToReacquireBatch(SQLiteDatabase db, int batchSize) {
    final List<LocationAndOfflineVersion> locatedVersions = new ArrayList<LocationAndOfflineVersion>();
    // A distinct query limited to batchSize, with no order. Repeated calls return the same rows
    // until their status becomes VALID, so advancing to a "next" batch depends on the caller
    // revalidating them.
    final Cursor cursor = db.query(true, PANO_TABLE_NAME,
        PANO_REVALIDATION_BATCH_COLUMNS, "status <> ?",
        new String[] { String.valueOf(PanoramaStatus.VALID.ordinal()) },
        null, null, null, String.valueOf(batchSize));

    try {
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        final StreetViewLocationData location = new StreetViewLocationData(
            new cultural.StreetViewLocation().setPanoramaId(cursor.getString(0)));

        locatedVersions.add(new LocationAndOfflineVersion(location, cursor.getLong(1)));
      }
    } catch (RuntimeException e) {
      Log.e(TAG, "Error in batch query", e);
      throw e;
    } finally {
      cursor.close();
    }

    return locatedVersions;
  }

  /**
   * Get Panorama ID for given Latitude and Longitude if it is in offline database.
   *
   * @param db
   *          the writable database
   * @param latitude
   *          panorama latitude
   * @param longitude
   *          panorama longitude
   */
  public String getPanoIdForLatLng(SQLiteDatabase db, int latitude, int longitude) {
    // Only the first matching row is returned, in no defined order when several panos share the
    // coordinates. Returns null when none match.
    final Cursor cursor = createCursorForPanoIdLookup(db, latitude, longitude);
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      return cursor.getString(0);
    } finally {
      cursor.close();
    }
  }

  /**
   * Gets a next batch of stored thumbnail views for validity reacquisition from the writable
   * database
   *
   * @param db
   *          the writable database.
   * @param batchSize
   *          The size of the resulting batch.
   */
  public List<LocationAndOfflineVersion> getThumbnailToReacquireBatch(SQLiteDatabase db, int batchSize) {
    final List<LocationAndOfflineVersion> locatedVersions = new ArrayList<LocationAndOfflineVersion>();
    // Same paging rule as the panorama batch. Each distinct view of a pano is a separate entry.
    final Cursor cursor = db.query(true, THUMBNAIL_TABLE_NAME,
        THUMBNAIL_REVALIDATION_BATCH_COLUMNS, "status <> ?",
        new String[] { String.valueOf(PanoramaStatus.VALID.ordinal()) },
        null, null, null, String.valueOf(batchSize));

    try {
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        final StreetViewLocationData location = new StreetViewLocationData(
            new cultural.StreetViewLocation()
                .setPanoramaId(cursor.getString(0))
                .setHeading(cursor.getDouble(1))
                .setPitch(cursor.getDouble(2))
                .setFovDegrees(cursor.getInt(3)));

        locatedVersions.add(new LocationAndOfflineVersion(location, cursor.getLong(4)));
      }
    } catch (RuntimeException e) {
      Log.e(TAG, "Error in batch query", e);
      throw e;
    } finally {
      cursor.close();
    }

    return locatedVersions;
  }
}
