package com.cashfree.pg.image_caching.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Stores image bytes in a SQLite table keyed by URL text, with created and last-accessed times in
 * seconds. Each public read, write and cleanup method queues its work on the injected executor and
 * opens the database inside that task. Reads report their results from that task through an
 * IAction callback. Cleanup removes rows created 30 or more days ago, then trims the table to the
 * 50 most recently accessed rows.
 */
public final class ImageCachingDatabase {

    /**
     * Row cap applied by performCleanup; the LRU delete keeps this many rows.
     */
    private static final int MAX_DATABASE_ROWS = 50;

    private final ImageCachingDatabaseHelper icDatabaseHelper;
    private final ExecutorService executorService;

    public ImageCachingDatabase(Context context, ExecutorService executorService) {
        icDatabaseHelper = new ImageCachingDatabaseHelper(context);
        this.executorService = executorService;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Each call inserts a new row even if the URL is already stored, and both timestamps start at
     * the given time.
     */
    public void addImage(String url, byte[] imageArray, long createdTimeInSeconds) {
        executorService.execute(() -> {
            SQLiteDatabase sqLiteDatabase = icDatabaseHelper.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_URL, url);
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_IMAGE, imageArray);
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_CREATED_TIMESTAMP, createdTimeInSeconds);
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP, createdTimeInSeconds);

            sqLiteDatabase.insert(ImageCachingDatabaseHelper.IMAGES_TABLE_NAME, null, contentValues);
            sqLiteDatabase.close();
        });
    }

    public void getImageFromUrl(String url, IAction<byte[]> responseListener) {
        executorService.execute(() -> {
            SQLiteDatabase sqLiteDatabase = icDatabaseHelper.getWritableDatabase();

            String selection = ImageCachingDatabaseHelper.COLUMN_URL + " = ?";
            String[] selectionArgs = {url};

            Cursor cursor = sqLiteDatabase.query(
                    ImageCachingDatabaseHelper.IMAGES_TABLE_NAME,
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            // Stays null when no row matches, and the callback receives that null as a miss. If
            // the URL has several rows, the loop leaves the last row's bytes.
            byte[] imageArray = null;

            try {
                while (cursor.moveToNext()) {
                    imageArray = cursor.getBlob(cursor.getColumnIndexOrThrow(ImageCachingDatabaseHelper.COLUMN_IMAGE));
                }
            } catch (IllegalArgumentException exception) {
                CFLoggerService.getInstance().e("ImageCachingDatabase", "Handled Gracefully, message: " + exception.getMessage());
            }finally{
                cursor.close();
            }

            if (imageArray != null) {
                // Only hits refresh the access time, which keeps recently read images out of the
                // LRU trim.
                updateAccessedTimeStamp(url, System.currentTimeMillis() / 1000L, sqLiteDatabase);
            }

            sqLiteDatabase.close();
            responseListener.onAction(imageArray);

        });
    }

    public void getImageListNotPresent(List<String> urlList, IAction<List<String>> responseListener) {
        executorService.execute(() -> {
            SQLiteDatabase sqLiteDatabase = icDatabaseHelper.getWritableDatabase();

            // One placeholder per URL, so the URLs are bound as arguments; for example, three URLs
            // give "url IN (?,?,?)".
            String[] parameters = new String[urlList.size()];
            Arrays.fill(parameters, "?");

            String selection = ImageCachingDatabaseHelper.COLUMN_URL + " IN (" + TextUtils.join(",", parameters) + ")";
            String[] selectionArgs = urlList.toArray(new String[0]);

            Cursor cursor = sqLiteDatabase.query(
                    ImageCachingDatabaseHelper.IMAGES_TABLE_NAME,
                    new String[]{ImageCachingDatabaseHelper.COLUMN_URL},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            List<String> presentUrlList = new ArrayList<>();

            try {
                while (cursor.moveToNext()) {
                    presentUrlList.add(cursor.getString(cursor.getColumnIndexOrThrow(ImageCachingDatabaseHelper.COLUMN_URL)));
                }
            } catch (IllegalArgumentException exception) {
                CFLoggerService.getInstance().e("ImageCachingDatabase", "Handled Gracefully, message: " + exception.getMessage());
            }finally{
                cursor.close();
            }

            // Found URLs count as accessed, so a batch store also protects images that are already
            // cached from the LRU trim.
            updateAccessedTimeStampBulk(presentUrlList, System.currentTimeMillis() / 1000L, sqLiteDatabase);

            sqLiteDatabase.close();
            // removeAll drops every occurrence of a found URL, and the rest keep their input
            // order; for example, input [a, b, a, c] with a stored yields [b, c].
            List<String> resultList = new ArrayList<>(urlList);
            resultList.removeAll(presentUrlList);
            responseListener.onAction(resultList);
        });
    }

    /**
     * Called inside an executor task with that task's open database, and it updates every row that
     * has this URL.
     */
    void updateAccessedTimeStamp(String url, long accessedTimeInSeconds, SQLiteDatabase sqLiteDatabase) {
        String selection = ImageCachingDatabaseHelper.COLUMN_URL + " = ?";
        String[] selectionArgs = {url};

        ContentValues contentValues = new ContentValues();
        contentValues.put(ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP, accessedTimeInSeconds);

        sqLiteDatabase.update(
                ImageCachingDatabaseHelper.IMAGES_TABLE_NAME,
                contentValues,
                selection,
                selectionArgs);

        sqLiteDatabase.close();
    }

    /**
     * Does the same as the single-URL update, but for a set of URLs in one statement, using the
     * same placeholder scheme as the lookup.
     */
    void updateAccessedTimeStampBulk(List<String> listOfUrl, long accessedTimeInSeconds, SQLiteDatabase sqLiteDatabase) {
        String[] parameters = new String[listOfUrl.size()];
        Arrays.fill(parameters, "?");

        String selection = ImageCachingDatabaseHelper.COLUMN_URL + " IN (" + TextUtils.join(",", parameters) + ")";
        String[] selectionArgs = listOfUrl.toArray(new String[0]);

        ContentValues contentValues = new ContentValues();
        contentValues.put(ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP, accessedTimeInSeconds);

        sqLiteDatabase.update(
                ImageCachingDatabaseHelper.IMAGES_TABLE_NAME,
                contentValues,
                selection,
                selectionArgs);

        sqLiteDatabase.close();
    }

    public void performCleanup() {
        executorService.execute(() -> {
            // Any exception from opening, deleting or counting is logged here, so the executor
            // task ends normally.
            try {
                SQLiteDatabase sqLiteDatabase = icDatabaseHelper.getWritableDatabase();

                deleteExpiredEntries(sqLiteDatabase);

                // Counts after the expiry delete, so expired rows do not push the table over the
                // cap.
                long noOfEntries = DatabaseUtils.queryNumEntries(icDatabaseHelper.getReadableDatabase(), ImageCachingDatabaseHelper.IMAGES_TABLE_NAME);

                if (noOfEntries > MAX_DATABASE_ROWS) {
                    deleteBasedOnLRU(sqLiteDatabase);
                }

                sqLiteDatabase.close();
            } catch (Exception e) {
                CFLoggerService.getInstance().e(ImageCachingDatabase.class.getSimpleName(), e.getMessage());
            }
        });


    }

    void deleteExpiredEntries(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase.isOpen()) {
            // The cutoff is now minus 2,592,000 seconds (30 days). For example, at now =
            // 3,000,000, rows created at or before 408,000 are deleted.
            String sql = "DELETE FROM " + ImageCachingDatabaseHelper.IMAGES_TABLE_NAME +
                    " WHERE " + ImageCachingDatabaseHelper.COLUMN_CREATED_TIMESTAMP + " <= " + ((System.currentTimeMillis() / 1000L) - (30 * 24 * 60 * 60));
            try {
                // Failures are printed and swallowed, so the row count and the LRU trim still run.
                icDatabaseHelper.executeDBPreparedStatement(sqLiteDatabase, sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void deleteBasedOnLRU(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase.isOpen()) {
            // Keeps the 50 ids with the newest access times and deletes all others; for example,
            // 53 rows lose the 3 least recently accessed.
            String sql = "DELETE FROM " + ImageCachingDatabaseHelper.IMAGES_TABLE_NAME +
                    " WHERE " + ImageCachingDatabaseHelper.COLUMN_ID + " NOT IN " +
                    "( SELECT " + ImageCachingDatabaseHelper.COLUMN_ID + " FROM " + ImageCachingDatabaseHelper.IMAGES_TABLE_NAME +
                    " ORDER BY " + ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP + " DESC" +
                    " LIMIT " + MAX_DATABASE_ROWS + ")";

            icDatabaseHelper.executeDBPreparedStatement(sqLiteDatabase, sql);
        }
    }
}
