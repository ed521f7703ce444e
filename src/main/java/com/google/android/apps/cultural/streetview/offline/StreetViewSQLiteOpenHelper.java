/*
 * Creates and opens the SQLite database that holds offline Street View panoramas and their
 * thumbnails, kept in app storage, on external storage, or in memory for tests. SQLiteOpenHelper
 * runs onCreate on first open to build both tables, onUpgrade when the stored version is older
 * than CURRENT_VERSION, and onOpen on every open.
 */
package com.google.android.apps.cultural.streetview.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * SQLite opener for the content database.
 */
public class StreetViewSQLiteOpenHelper extends SQLiteOpenHelper {
  /**
   * Raising this value makes onUpgrade drop and rebuild both tables on existing installs, so every
   * stored panorama and thumbnail is lost.
   */
  private static final int CURRENT_VERSION = 8;
  private static final String DB_NAME = "GoogleStreetViewDB";
  private static final String TAG = "ci.StreetViewSqlOpenHelper";
  public static final String TABLE_NAME_PANO = "panorama";
  public static final String TABLE_NAME_THUMBNAIL = "thumbnail";

  /**
   * Creates a DB helper.
   * @param context The context to use.
   * @param external Where do we store it (internal or external storage).
   */
  public StreetViewSQLiteOpenHelper(Context context, boolean external) {
    this(context, getDatabaseName(context, external, DB_NAME));
  }

  StreetViewSQLiteOpenHelper(Context context, String databaseName) {
    // A null database name gives SQLiteOpenHelper an in-memory database, which
    // createInMemoryForTest relies on.
    super(context, databaseName, null, CURRENT_VERSION);
  }

  private static final String getDatabaseName(
      Context context, boolean external, String databaseName) {
    Log.i(TAG, "External DB " + external);
    // External storage needs an absolute path; a bare name is placed by SQLiteOpenHelper in the
    // app's private database directory.
    if (external) {
      databaseName =
          new File(context.getExternalFilesDir(null), databaseName).getAbsolutePath();
    }

    return databaseName;
  }

  /**
   * Creates an SQLiteOpenHelper that has only an in-memory database, for tests.
   * @param context The context to use.
   */
  public static StreetViewSQLiteOpenHelper createInMemoryForTest(Context context) {
    return new StreetViewSQLiteOpenHelper(context, null);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // pano_id is the primary key, so each panorama has exactly one row.
    db.execSQL(
        "CREATE TABLE " + TABLE_NAME_PANO + "("
        + "pano_id STRING, "
        + "status INTEGER, "
        + "offline_version INTEGER, "
        + "ttl_seconds INTEGER,"
        + "client_expire_timestamp INTEGER, "
        + "metadata STRING, "
        + "zoom_level INTEGER, "
        + "tile_count INTEGER, "
        + "app_tag STRING, "
        + "latitude STRING, "
        + "longitude STRING, "
        + "streetview_proto BLOB,"
        + "PRIMARY KEY (pano_id))");

    // The composite key lets one panorama have several thumbnails, one per view_hash.
    db.execSQL(
        "CREATE TABLE " + TABLE_NAME_THUMBNAIL + "("
        + "pano_id STRING, "
        + "status INTEGER, "
        + "view_hash STRING, "
        + "offline_version INTEGER, "
        + "ttl_seconds INTEGER,"
        + "client_expire_timestamp INTEGER, "
        + "view_heading REAL, "
        + "view_pitch REAL, "
        + "view_horz_fov REAL, "
        + "data BLOB, "
        + "latitude STRING, "
        + "longitude STRING, "
        + "PRIMARY KEY (pano_id, view_hash))");
  }

  /**
   * Upgrades do not migrate data: the old tables are discarded whatever the version gap.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PANO);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_THUMBNAIL);
    onCreate(db);
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    // SQLite keeps this setting per connection, so it is set again on every open.
    db.execSQL("PRAGMA foreign_keys=ON;");
  }

  /**
   * Clears all data from the DB.
   * It's a hidden hook for easier DB cleanup.
   */
  void clearAllData() {
    // Only the rows are deleted, so both tables and the schema version stay in place.
    getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME_PANO);
    getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME_THUMBNAIL);
  }
}
