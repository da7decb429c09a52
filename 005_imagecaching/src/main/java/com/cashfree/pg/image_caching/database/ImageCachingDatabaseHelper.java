/*
 * Defines and manages the SQLite schema for the image cache: one IMAGES table with an
 * autoincrement id, URL text, created and accessed times, and a BLOB of image bytes. The table is
 * created on first open. Any version change, up or down, drops and recreates the table, which
 * discards the cached images. Every statement runs through one helper that compiles and executes a
 * single SQL string.
 */
package com.cashfree.pg.image_caching.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public final class ImageCachingDatabaseHelper extends SQLiteOpenHelper {

    public static final String IMAGES_TABLE_NAME = "IMAGES";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_CREATED_TIMESTAMP = "created_timestamp";
    public static final String COLUMN_ACCESSED_TIMESTAMP = "accessed_timestamp";

    static final String DB_NAME = "CF_IMAGES";

    /**
     * The version for the db, this should be manually incremented each time we change the db design.
     */
    static final int DB_VERSION = 1;

    /**
     * The URL and both timestamps are NOT NULL, while the image column may hold null.
     */
    private static final String IMAGES_TABLE_QUERY =
            "create table " + IMAGES_TABLE_NAME + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_URL + " TEXT NOT NULL, " + COLUMN_CREATED_TIMESTAMP + " INTEGER NOT NULL, " +
                    COLUMN_ACCESSED_TIMESTAMP + " INTEGER NOT NULL, " +
                    COLUMN_IMAGE + " BLOB );";

    public ImageCachingDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executeDBPreparedStatement(db, IMAGES_TABLE_QUERY);
    }

    public void executeDBPreparedStatement(SQLiteDatabase db, String query) {
        // No values are bound to the compiled statement, so callers must write every value into
        // the SQL text.
        SQLiteStatement stmt = db.compileStatement(query);
        stmt.execute();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDB(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDB(db, oldVersion, newVersion);
    }

    private void recreateDB(SQLiteDatabase db, int oldVersion, int newVersion) {
        executeDBPreparedStatement(db, dropTableQuery(IMAGES_TABLE_NAME));
        executeDBPreparedStatement(db, IMAGES_TABLE_QUERY);
    }

    /**
     * IF EXISTS lets recreation run even when the table is missing.
     */
    private String dropTableQuery(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }
}
