/*
 * Manages the local SQLite database that stores analytics data in three tables: payment rows, user
 * events and user exceptions. SQLiteOpenHelper calls onCreate when the database is first created,
 * and onUpgrade or onDowngrade when the stored version differs from DB_VERSION. In both version
 * cases recreateDB drops every table and rebuilds it, discarding stored rows. Every statement runs
 * through executeDBPreparedStatement.
 */
package com.cashfree.pg.cf_analytics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

public final class CFDatabaseHelper extends SQLiteOpenHelper {
    //    Table 1 attributes

    public static final String PAYMENT_TABLE_NAME = "PAYMENT_EVENT";
    /**
     * Resolves to "_id". It is the primary key only in the payment table; the event and exception
     * tables repeat it as a plain column, so many rows there can share one value.
     */
    public static final String COLUMN_SESSION_ID = BaseColumns._ID;
    public static final String COLUMN_ENVIRONMENT = "environment";
    public static final String COLUMN_SDK_VERSION = "sdk_version";
    public static final String COLUMN_RELEASE = "release_version";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_REQUEST_ID = "request_id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_CONTEXTS = "contexts";


    //    Table 2 attributes
    public static final String EVENT_TABLE_NAME = "USER_EVENT";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NETWORK_TYPE = "network_type";
    public static final String COLUMN_FREE_RAM = "free_ram";
    public static final String COLUMN_EXTRA_PARAMS = "extra_params";

    //    Table 3 attributes
    public static final String EXCEPTION_TABLE_NAME = "USER_EXCEPTION";
    public static final String COLUMN_EXCEPTION_VALUES = "exception_values";
    public static final String COLUMN_LEVEL = "exception_level";
    public static final String COLUMN_CULPRIT = "exception_culprit";

    static final String DB_NAME = "CFPGCore";
    /**
     * Changing this value makes the next open run onUpgrade or onDowngrade, which wipes all three
     * tables.
     */
    static final int DB_VERSION = 2;
    public static final String CREATE_TABLE = "create table ";
    /**
     * Includes the trailing comma separator, so every column built with it must be followed by
     * another column. The last column uses INTEGER_NOT_NULL, which has no comma, before the
     * closing parenthesis.
     */
    public static final String TEXT_NOT_NULL = " TEXT NOT NULL, ";
    public static final String INTEGER_NOT_NULL = " INTEGER NOT NULL";

    private static final String PAYMENT_TABLE_QUERY =
            CREATE_TABLE + PAYMENT_TABLE_NAME + "(" +
                    COLUMN_SESSION_ID + " TEXT PRIMARY KEY" + ", " +
                    COLUMN_ENVIRONMENT + TEXT_NOT_NULL +
                    COLUMN_SDK_VERSION + TEXT_NOT_NULL +
                    COLUMN_RELEASE + TEXT_NOT_NULL +
                    COLUMN_SOURCE + TEXT_NOT_NULL +
                    COLUMN_REQUEST_ID + TEXT_NOT_NULL +
                    COLUMN_CONTEXTS + TEXT_NOT_NULL +
                    COLUMN_TIMESTAMP + INTEGER_NOT_NULL +
                    ");";


    private static final String EVENT_TABLE_QUERY =
            CREATE_TABLE + EVENT_TABLE_NAME + "(" +
                    COLUMN_SESSION_ID + TEXT_NOT_NULL +
                    COLUMN_NAME + TEXT_NOT_NULL +
                    COLUMN_NETWORK_TYPE + TEXT_NOT_NULL +
                    COLUMN_FREE_RAM + TEXT_NOT_NULL +
                    COLUMN_EXTRA_PARAMS + " TEXT , " +
                    COLUMN_TIMESTAMP + INTEGER_NOT_NULL +
                    ");";

    private static final String EXCEPTION_TABLE_QUERY =
            CREATE_TABLE + EXCEPTION_TABLE_NAME + "(" +
                    COLUMN_SESSION_ID + TEXT_NOT_NULL +
                    COLUMN_LEVEL + TEXT_NOT_NULL +
                    COLUMN_CULPRIT + TEXT_NOT_NULL +
                    COLUMN_EXCEPTION_VALUES + TEXT_NOT_NULL +
                    COLUMN_TIMESTAMP + INTEGER_NOT_NULL +
                    ");";


    public CFDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executeDBPreparedStatement(db, PAYMENT_TABLE_QUERY);
        executeDBPreparedStatement(db, EVENT_TABLE_QUERY);
        executeDBPreparedStatement(db, EXCEPTION_TABLE_QUERY);
    }

    /**
     * Compiles and runs a statement that returns no rows, then closes it; here it runs only CREATE
     * TABLE and DROP TABLE statements.
     */
    public void executeDBPreparedStatement(SQLiteDatabase db, String query) {
        SQLiteStatement stmt = db.compileStatement(query);
        stmt.execute();
        stmt.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDB(db, oldVersion, newVersion);
    }

    /**
     * Overridden because the default SQLiteOpenHelper.onDowngrade throws, which would make opening
     * a database whose stored version is newer fail.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDB(db, oldVersion, newVersion);
    }

    /**
     * The drops must run before the creates, because the create statements have no IF NOT EXISTS
     * clause and would fail on existing tables. The version arguments are not used.
     */
    private void recreateDB(SQLiteDatabase db, int oldVersion, int newVersion) {
        executeDBPreparedStatement(db, dropTableQuery(PAYMENT_TABLE_NAME));
        executeDBPreparedStatement(db, dropTableQuery(EVENT_TABLE_NAME));
        executeDBPreparedStatement(db, dropTableQuery(EXCEPTION_TABLE_NAME));
        executeDBPreparedStatement(db, PAYMENT_TABLE_QUERY);
        executeDBPreparedStatement(db, EVENT_TABLE_QUERY);
        executeDBPreparedStatement(db, EXCEPTION_TABLE_QUERY);

    }

    private String dropTableQuery(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }
}
