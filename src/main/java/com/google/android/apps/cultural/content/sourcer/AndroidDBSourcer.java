/*
 * Caches fetched content in SQLite with encrypted payloads, keeping exhibit data and non-exhibit
 * data in separate tables plus a per-exhibit timestamp table. Writes go through put, which routes
 * an entry by isPartOfExhibit either to the timestamp and exhibit cache tables or to the
 * non-exhibit table, each write done by insertOrReplace. Reads build parameterized queries from
 * selection strings whose column order matches getSelectionArgs. Stored blobs are decrypted on
 * cryptoExecutor in get and on the calling thread in getAllById. The purge and expire methods age
 * data by comparing stored millisecond timestamps from timeSource against a cutoff.
 */
package com.google.android.apps.cultural.content.sourcer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.apps.cultural.common.CulturalCrypto;
import com.google.android.apps.cultural.content.CulturalSQLiteOpenHelper;
import com.google.android.apps.cultural.util.SystemTimeSource;
import com.google.android.apps.cultural.util.TimeSource;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The DB sourcer. Wraps Android's database.
 */
public class AndroidDBSourcer implements DBSourcer {
  private static final boolean DEBUG = false;
  private static final String TAG = "ci.AndroidDBSourcer";

  private static final String CACHE_TABLE = "cache";
  private static final String CACHE_TABLE_NE = "cache_non_exhibit";
  private static final String TIMESTAMP_TABLE = "timestamp";
  private static final String SELECTION_PARTICLE = " = ?";
  /**
   * insertWithOnConflict returns this value when the row could not be written, and insertOrReplace
   * checks for it.
   */
  private static final long ROW_ID_ON_ERROR = -1;

  public static final String EXHIBIT_ID_COLUMN = "exhibit_id";
  public static final String EXHIBIT_HASH_COLUMN = "exhibit_hash";
  public static final String LOCALE_COLUMN = "locale";
  public static final String TIMESTAMP_COLUMN = "timestamp";
  public static final String DOWNLOAD_TIMESTAMP_COLUMN = "download_timestamp";
  public static final String MAX_AGE_SECONDS_COLUMN = "max_age_seconds";
  public static final String TYPE_COLUMN = "data_type";
  public static final String BYTES_COLUMN = "data";
  public static final String ID_COLUMN = "id";

  /**
   * Built as "exhibit_id = ? AND exhibit_hash = ? AND locale = ? AND id = ?"; the placeholder
   * order must match the array built by getSelectionArgs for exhibit entries.
   */
  private static final String GET_SELECTION =
      createSelectionString(Lists.newArrayList(
          EXHIBIT_ID_COLUMN, EXHIBIT_HASH_COLUMN, LOCALE_COLUMN, ID_COLUMN));
  private static final String GET_SELECTION_NE = createSelectionString(
      Lists.newArrayList(LOCALE_COLUMN, ID_COLUMN));
  private static final String ONLY_ID_SELECTION =
      createSelectionString(Lists.newArrayList(ID_COLUMN));
  private static final String RESOURCE_IDS_SELECTION =
      createSelectionString(Lists.newArrayList(EXHIBIT_ID_COLUMN, EXHIBIT_HASH_COLUMN));

  /**
   * get reads the data type at index 0 and the blob at index 1, so both result column arrays must
   * keep those two columns first and in this order.
   */
  private static final String[] RESULT_COLS = new String[] {
    TYPE_COLUMN, BYTES_COLUMN, DOWNLOAD_TIMESTAMP_COLUMN, MAX_AGE_SECONDS_COLUMN
  };
  private static final String[] RESULT_COLS_NE = new String[] {
    TYPE_COLUMN, BYTES_COLUMN
  };
  /**
   * Query values for exhibit and non-exhibit data; {@link #get(SourceEntry)} picks one based on
   * {@link SourceEntry#isPartOfExhibit()}.
   */
  private final GetQueryHolder queryValuesExhibit =
      new GetQueryHolder(CACHE_TABLE, GET_SELECTION, RESULT_COLS);
  private final GetQueryHolder queryValuesNonExhibit =
      new GetQueryHolder(CACHE_TABLE_NE, GET_SELECTION_NE, RESULT_COLS_NE);

  private final SQLiteOpenHelper openHelper;
  private final CulturalCrypto culturalCrypto;
  private final ListeningExecutorService cryptoExecutor;
  /**
   * Supplies every stored timestamp and every purge cutoff, so all time comparisons use the same
   * clock.
   */
  final TimeSource timeSource;

  /**
   * Holds the query for a get operation. Useful for having different queries for exhibit vs
   * non-exhibit data.
   */
  private class GetQueryHolder {
    private final String tableName;
    private final String selection;
    private final String[] resultCols;

    public GetQueryHolder(String tableName, String selection, String[] resultCols) {
      this.tableName = tableName;
      this.selection = selection;
      this.resultCols = resultCols;
    }
  }

  /**
   * Uses the system clock; the other constructor takes a caller-supplied TimeSource instead.
   */
  public AndroidDBSourcer(
      SQLiteOpenHelper openHelper,
      CulturalCrypto culturalCrypto,
      ListeningExecutorService cryptoExecutor) {
    this.openHelper = openHelper;
    this.culturalCrypto = culturalCrypto;
    this.cryptoExecutor = cryptoExecutor;
    this.timeSource = new SystemTimeSource();
  }

  public AndroidDBSourcer(SQLiteOpenHelper openHelper, CulturalCrypto culturalCrypto,
      ListeningExecutorService cryptoExecutor, TimeSource timeSource) {
    this.openHelper = openHelper;
    this.culturalCrypto = culturalCrypto;
    this.cryptoExecutor = cryptoExecutor;
    this.timeSource = timeSource;
  }

  /**
   * Joins the columns into an equality filter with one placeholder each; for example ["locale",
   * "id"] gives "locale = ? AND id = ?" and ["id"] gives "id = ?".
   */
  private static String createSelectionString(List<String> selectionColumns) {
    return Joiner.on(SELECTION_PARTICLE + " AND ").join(selectionColumns) + SELECTION_PARTICLE;
  }

  @Override
  public ListenableFuture<byte[]> get(SourceEntry sourceEntry) {
    // Exhibit entries are matched on exhibit id, hash, locale and id in the cache table, while
    // other entries are matched only on locale and id in the non-exhibit table.
    GetQueryHolder queryValues = sourceEntry.isPartOfExhibit()
        ? queryValuesExhibit
        : queryValuesNonExhibit;
    Cursor cursor = openHelper.getReadableDatabase().query(
        queryValues.tableName,
        queryValues.resultCols,
        queryValues.selection,
        getSelectionArgs(sourceEntry),
        null,
        null,
        null);
    try {
      // Only the first matching row is used, and no match yields a completed future of null rather
      // than a failed one.
      if (cursor.moveToFirst()) {
        final String type = cursor.getString(0);
        // The blob is copied out of the cursor before the finally block closes it, so only
        // decryption runs later on cryptoExecutor; a null from decrypt becomes a null result.
        ListenableFuture<byte[]> result =
            Futures.transform(
              Futures.immediateFuture(cursor.getBlob(1)), new AsyncFunction<byte[], byte[]>() {
                @Override
                public ListenableFuture<byte[]> apply(byte[] cryptedData) throws Exception {
                  byte[] bytes = culturalCrypto.decrypt(cryptedData);
                  if (bytes == null) {
                    return Futures.immediateFuture(null);
                  }
                  return Futures.immediateFuture(bytes);
                }
              },
              cryptoExecutor);

        return result;
      } else {
        return Futures.immediateFuture(null);
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * Queries the exhibit cache table by id alone, so rows from any exhibit, hash or locale are
   * returned. Each blob is decrypted on the calling thread, rows that decrypt to null are left
   * out, and no match gives an empty list.
   */
  @Override
  public List<byte[]> getAllById(String exhibitItemId) {
    Cursor cursor =
        openHelper.getReadableDatabase().query(
            CACHE_TABLE,
            RESULT_COLS,
            ONLY_ID_SELECTION,
            new String[] { exhibitItemId },
            null,
            null,
            null);
    try {
      ImmutableList.Builder<byte[]> allBytesBuilder = ImmutableList.builder();
      while (cursor.moveToNext()) {
        byte[] cryptedBytes = cursor.getBlob(1);
        byte[] bytes = culturalCrypto.decrypt(cryptedBytes);
        if (bytes != null) {
          allBytesBuilder.add(bytes);
        }
      }
      return allBytesBuilder.build();
    } finally {
      cursor.close();
    }
  }

  /**
   * The argument order mirrors GET_SELECTION for exhibit entries and GET_SELECTION_NE for the
   * rest.
   */
  private String[] getSelectionArgs(SourceEntry dbEntry) {
    return (dbEntry.isPartOfExhibit())
        ? new String[] { dbEntry.exhibitId, dbEntry.exhibitHash, dbEntry.locale, dbEntry.id }
        : new String[] { dbEntry.locale, dbEntry.id };
  }

  /**
   * Returns the resource ids cached for one exhibit id and hash. Ids repeated across locales
   * collapse into one set element, and no rows give an empty set.
   */
  @Override
  public Set<String> getResourceIds(String exhibitId, String exhibitHash) {
    Cursor cursor = openHelper.getReadableDatabase().query(
        CACHE_TABLE,
        new String[] { ID_COLUMN },
        RESOURCE_IDS_SELECTION,
        new String[] { exhibitId, exhibitHash },
        null,
        null,
        null);
    try {
      ImmutableSet.Builder<String> idBuilder = ImmutableSet.builder();
      if (cursor.moveToFirst()) {
        do {
          idBuilder.add(cursor.getString(0));
        } while (cursor.moveToNext());
      }
      return idBuilder.build();
    } finally {
      cursor.close();
    }
  }

  @Override
  public void put(SourceEntry sourceEntry) {
    SQLiteDatabase db = openHelper.getWritableDatabase();
    put(db, sourceEntry);
  }

  /**
   * Exhibit entries write the timestamp row before the cache row. No transaction wraps the two
   * writes, so a failed cache insert leaves the timestamp row in place.
   */
  private void put(SQLiteDatabase db, SourceEntry sourceEntry) {
    if (sourceEntry.isPartOfExhibit()) {
      putTimestamp(db, sourceEntry);
      putCache(db, sourceEntry);
    } else {
      putCacheNonExhibit(db, sourceEntry);
    }
  }

  private void putTimestamp(SQLiteDatabase db, SourceEntry sourceEntry) {
    Preconditions.checkArgument(sourceEntry.isPartOfExhibit());

    // Only whole-exhibit, list-order and my-exhibits entries record a fetch time here. The row
    // holds the exhibit id, hash, locale and current time, and any row that conflicts under the
    // table's constraints is replaced.
    if (sourceEntry.isExhibitWithResources() || sourceEntry.isExhibitListOrder()
        || sourceEntry.isMyExhibits() || sourceEntry.isMyExhibitWithResources()) {
      ContentValues values = new ContentValues();
      values.put(EXHIBIT_ID_COLUMN, sourceEntry.exhibitId);
      values.put(EXHIBIT_HASH_COLUMN, sourceEntry.exhibitHash);
      values.put(LOCALE_COLUMN, sourceEntry.locale);
      values.put(TIMESTAMP_COLUMN, timeSource.currentTimeMillis());
      insertOrReplace(db, TIMESTAMP_TABLE, values);
    }
  }

  private void putCache(SQLiteDatabase db, SourceEntry sourceEntry) {
    Preconditions.checkArgument(sourceEntry.isPartOfExhibit());

    // Exhibit lists, my-exhibits and precache entries are kept out of the cache table; at most
    // they reach the timestamp table above.
    if (!sourceEntry.isExhibitList() && !sourceEntry.isMyExhibits()
        && !sourceEntry.isPrecacheExhibit()) {
      ContentValues values = new ContentValues();
      values.put(EXHIBIT_ID_COLUMN, sourceEntry.exhibitId);
      values.put(EXHIBIT_HASH_COLUMN, sourceEntry.exhibitHash);
      values.put(LOCALE_COLUMN, sourceEntry.locale);
      values.put(TYPE_COLUMN, sourceEntry.type.getId());
      values.put(ID_COLUMN, sourceEntry.id);
      values.put(DOWNLOAD_TIMESTAMP_COLUMN, timeSource.currentTimeMillis());
      values.put(BYTES_COLUMN, culturalCrypto.encrypt(sourceEntry.bytes));
      // A non-positive max age is stored as -1; for example 0 becomes -1, while 3600 is kept as
      // 3600.
      if (sourceEntry.maxAgeSeconds > 0) {
        values.put(MAX_AGE_SECONDS_COLUMN, sourceEntry.maxAgeSeconds);
      } else {
        values.put(MAX_AGE_SECONDS_COLUMN, -1);
      }
      insertOrReplace(db, CACHE_TABLE, values);
    }
  }

  private void putCacheNonExhibit(SQLiteDatabase db, SourceEntry sourceEntry) {
    // Precache and exhibit-status entries are not written here. The timestamp stored in this row
    // is the value purgeOldExhibitCovers compares against.
    if (!sourceEntry.isPrecacheExhibit() && !sourceEntry.isExhibitStatus()) {
      ContentValues values = new ContentValues();
      values.put(LOCALE_COLUMN, sourceEntry.locale);
      values.put(TYPE_COLUMN, sourceEntry.type.getId());
      values.put(ID_COLUMN, sourceEntry.id);
      values.put(BYTES_COLUMN, culturalCrypto.encrypt(sourceEntry.bytes));
      values.put(TIMESTAMP_COLUMN, timeSource.currentTimeMillis());
      insertOrReplace(db, CACHE_TABLE_NE, values);
    }
  }

  /**
   * Puts or replaces a row in the database.
   * Logs an error on failure.
   */
  private void insertOrReplace(SQLiteDatabase db, String tableName, ContentValues values) {
    final long result = db.insertWithOnConflict(
        tableName,
        null,
        values,
        SQLiteDatabase.CONFLICT_REPLACE);
    // Failures are logged and not thrown, so put returns normally either way.
    if (result == ROW_ID_ON_ERROR) {
      Log.e(TAG, "Error writing to DB: " + values);
    }
  }

  @Override
  public void purgeOldExhibits(final long keepTime, final TimeUnit unit) {
    Preconditions.checkNotNull(unit);
    long now = timeSource.currentTimeMillis();
    // The cutoff is in epoch milliseconds; for example keepTime 7 with TimeUnit.DAYS gives now
    // minus 604800000.
    final long cutoff = now - unit.toMillis(keepTime);

    final SQLiteDatabase writableDatabase = openHelper.getWritableDatabase();

    // Purge the old entries from the timestamps table.
    String sql = "DELETE FROM " + TIMESTAMP_TABLE + " WHERE " + EXHIBIT_ID_COLUMN
        + " != '' AND " + EXHIBIT_HASH_COLUMN + " != '' AND " + TIMESTAMP_COLUMN
        + " < " + cutoff;

    // Deletes only timestamp rows that have a non-empty id and hash and a time before the cutoff.
    // Cache table rows are not touched here, and the cutoff is a long concatenated into the
    // statement.
    writableDatabase.execSQL(sql);
  }

  @Override
  public void forceExhibitToExpire(String exhibitId, String exhibitHash) {
    // Zero is older than any positive cutoff, so the rows updated here are removed by the next
    // purgeOldExhibits call.
    ContentValues values = new ContentValues();
    values.put(TIMESTAMP_COLUMN, 0);

    // Matches rows with the given exhibit id but a different hash, leaving the row for the current
    // version untouched; the return value is the number of rows updated.
    int updatedRow = openHelper.getWritableDatabase().update(
        TIMESTAMP_TABLE,
        values,
        EXHIBIT_ID_COLUMN + " = ? and not(" + EXHIBIT_HASH_COLUMN + " = ?)",
        new String[] {exhibitId, exhibitHash});

    if (updatedRow > 0) {
      Log.i(TAG, updatedRow + " exhibit force to expired");
    }
  }

  @Override
  public Map<String, String> getCachedExhibits() {
    // A distinct query that skips rows with an empty hash. If one id still has several hashes, the
    // last row read wins in the map.
    Cursor cursor = openHelper.getReadableDatabase().query(true,
        TIMESTAMP_TABLE,
        new String[] { EXHIBIT_ID_COLUMN, EXHIBIT_HASH_COLUMN },
        EXHIBIT_HASH_COLUMN + " != ''", null, null, null, null, null);
    try {
      Map<String, String> result = Maps.newHashMap();
      while (cursor.moveToNext()) {
        String exhibitId = cursor.getString(0);
        String exhibitHash = cursor.getString(1);
        result.put(exhibitId, exhibitHash);
      }
      return result;
    } finally {
      cursor.close();
    }
  }

  @Override
  public void purgeOldExhibitCovers(long keepTime, TimeUnit unit) {
    Preconditions.checkNotNull(unit);
    long now = timeSource.currentTimeMillis();
    final long cutoff = now - unit.toMillis(keepTime);
    final SQLiteDatabase writableDatabase = openHelper.getWritableDatabase();
    // Deletes non-exhibit rows whose id begins with "exhibit_cover" and whose stored timestamp is
    // before the cutoff; all other non-exhibit rows are kept.
    String sql = "DELETE FROM " + CACHE_TABLE_NE + " WHERE " + ID_COLUMN
        + " LIKE 'exhibit_cover%' AND " + TIMESTAMP_COLUMN + " < " + cutoff;
    writableDatabase.execSQL(sql);
  }

  @Override
  public void purgeExhibitHashMismatch(SourceEntry sourceEntry) {
    // Deletes the timestamp entries for this exhibit id whose hash differs from the entry's hash.
    openHelper.getWritableDatabase().delete(
        TIMESTAMP_TABLE,
        EXHIBIT_ID_COLUMN + " = ? AND " + EXHIBIT_HASH_COLUMN + " != ?",
        new String[]{sourceEntry.exhibitId, sourceEntry.exhibitHash});
  }

  @Override
  public void clearAllCachedData() {
    // Delegates to the helper's static method, passing this sourcer's open helper.
    CulturalSQLiteOpenHelper.clearAllCachedData(openHelper);
  }
}
