/*
 * Opens the local cache database, either under the default database name or as an absolute path in
 * the app's external files directory. It creates three tables: per-exhibit timestamps, per-exhibit
 * cached items that reference those timestamps, and non-exhibit cached items. Any version change
 * drops and recreates everything. Foreign keys are switched on at every open, so deleting a
 * timestamp row cascades to its cache rows, which clearAllCachedData depends on.
 */
package com.google.android.apps.cultural.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class CulturalSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "ci.CulturalSQLiteOpenHelper";
    private static final String DB_NAME = "CulturalInstituteDB";
    private static final int CURRENT_VERSION = 17;

    public CulturalSQLiteOpenHelper(Context context, boolean externalDb) {
        this(context, CulturalSQLiteOpenHelper.getDatabaseName(context, externalDb, DB_NAME));
    }

    CulturalSQLiteOpenHelper(Context context, String dbName) {
        super(context, dbName, null, 17);
    }

    /**
     * When externalDb is false the bare name is returned, and SQLiteOpenHelper places it in the
     * app's default database directory.
     */
    private static final String getDatabaseName(Context context, boolean externalDb, String dbName) {
        Log.i(TAG, new StringBuilder(17).append("External DB ").append(externalDb).toString());
        if (externalDb) {
            File dbDir = context.getExternalFilesDir(null);
            dbName = new File(dbDir, dbName).getAbsolutePath();
        }
        return dbName;
    }

    public static CulturalSQLiteOpenHelper createInMemoryForTest(Context context) {
        // SQLiteOpenHelper treats a null name as an in-memory database that disappears when
        // closed.
        return new CulturalSQLiteOpenHelper(context, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE timestamp(exhibit_id STRING, exhibit_hash STRING, locale STRING, timestamp INTEGER, PRIMARY KEY (exhibit_id, exhibit_hash))");
        // Rows are keyed per exhibit, hash, locale and id, while the parent timestamp row is keyed
        // only by exhibit and hash. Deleting that parent removes its rows for every locale.
        db.execSQL("CREATE TABLE cache(exhibit_id STRING, exhibit_hash STRING, locale STRING, id STRING, data_type STRING, download_timestamp INTEGER, max_age_seconds INTEGER, data BLOB, PRIMARY KEY (exhibit_id, exhibit_hash, locale, id), FOREIGN KEY (exhibit_id, exhibit_hash)     REFERENCES timestamp(exhibit_id, exhibit_hash)    ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE cache_non_exhibit(locale STRING, id STRING, data_type STRING, data BLOB, timestamp INTEGER, PRIMARY KEY (locale, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion and newVersion are, so an upgrade discards
        // all cached data instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS cache");
        db.execSQL("DROP TABLE IF EXISTS cache_non_exhibit");
        db.execSQL("DROP TABLE IF EXISTS timestamp");
        this.onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    public static void clearAllCachedData(SQLiteOpenHelper dbHelper) {
        // Cache rows have no direct delete here; they go through the cascade from timestamp.
        // cache_non_exhibit has no foreign key, so it is cleared on its own.
        dbHelper.getWritableDatabase().execSQL("DELETE FROM timestamp");
        dbHelper.getWritableDatabase().execSQL("DELETE FROM cache_non_exhibit");
    }
}
