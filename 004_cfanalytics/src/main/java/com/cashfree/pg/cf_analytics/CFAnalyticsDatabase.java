/*
 * Stores analytics records in three SQLite tables and reads them back, with every public insert
 * and asynchronous read queued on the supplied executor. PAYMENT_EVENT holds one row per token,
 * kept so by the duplicate check in addPaymentEvent. USER_EVENT and USER_EXCEPTION rows carry that
 * same token in their _id column, which is how a payment event is linked to its events and
 * exceptions. getBatchPaymentEvents rebuilds the oldest payment events with their linked rows
 * attached, and deletePaymentEvent removes a token's rows from all three tables. Results reach
 * callers through IAction callbacks invoked on the executor thread.
 */
package com.cashfree.pg.cf_analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.database.CFDatabaseHelper;
import com.cashfree.pg.cf_analytics.database.CFDbEvent;
import com.cashfree.pg.cf_analytics.database.PaymentEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

final class CFAnalyticsDatabase {
    /**
     * Source of readable and writable handles; each method asks it for a handle instead of keeping
     * one open in a field.
     */
    private final CFDatabaseHelper cfDatabaseHelper;
    /**
     * Every insert and asynchronous read runs here; getExecutor exposes it so other code can queue
     * its own database work on the same executor.
     */
    private final ExecutorService executor;

    public CFAnalyticsDatabase(CFDatabaseHelper cfDatabaseHelper, ExecutorService executorService) {
        this.cfDatabaseHelper = cfDatabaseHelper;
        this.executor = executorService;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void addPaymentEvent(PaymentEvent paymentEvent) {
        // An empty token skips the insert without any notice, because the token is the key that
        // links this row to its events and exceptions.
        executor.execute(() -> {
            if (!CFTextUtil.isEmpty(paymentEvent.getToken())) {
                SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getWritableDatabase();

                // A second payment event whose token is already stored is dropped and the first
                // row kept. With a single-threaded executor, as the service supplies, this check
                // and the insert cannot interleave with another insert.
                if (!ifExists(sqLiteDatabase, paymentEvent.getToken())) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_id", paymentEvent.getToken());
                    contentValues.put("environment", paymentEvent.getEnvironment());
                    contentValues.put("sdk_version", paymentEvent.getSdkVersion());
                    contentValues.put("release_version", paymentEvent.getRelease());
                    contentValues.put("source", paymentEvent.getSource());
                    contentValues.put("request_id", paymentEvent.getRequestId());
                    contentValues.put("contexts", paymentEvent.getContexts());
                    contentValues.put("timestamp", paymentEvent.getTimestamp());

                    sqLiteDatabase.insert("PAYMENT_EVENT", null, contentValues);
                }
            }
        });
    }

    /**
     * Returns true when PAYMENT_EVENT already has a row whose _id equals the token; the token is
     * bound as a selection argument, not concatenated into the SQL.
     */
    private boolean ifExists(SQLiteDatabase sqLiteDatabase, String token) {
        String selection = "_id = ?";
        String[] selectionArgs = {token};
        Cursor cursor = sqLiteDatabase.query("PAYMENT_EVENT", new String[]{"_id"}, selection, selectionArgs, null, null, null);

        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public void addEvent(CFDbEvent cfDbEvent) {
        executor.execute(() -> {
            if (!CFTextUtil.isEmpty(cfDbEvent.getToken())) {
                SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put("_id", cfDbEvent.getToken());
                contentValues.put("name", cfDbEvent.getName());
                contentValues.put("network_type", cfDbEvent.getNetworkType());
                contentValues.put("free_ram", cfDbEvent.getMemoryAvailable());
                contentValues.put("extra_params", cfDbEvent.getExtraParameters());
                contentValues.put("timestamp", cfDbEvent.getTimestamp());

                sqLiteDatabase.insert("USER_EVENT", null, contentValues);
            }
        });
    }

    /**
     * onComplete runs on the executor thread after the insert call returns, and only when the
     * token is non-empty; for an empty token it is never called.
     */
    public void addException(CFLoggedException cfLoggedException, @Nullable Runnable onComplete) {
        executor.execute(() -> {
            if (!CFTextUtil.isEmpty(cfLoggedException.getToken())) {
                SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put("_id", cfLoggedException.getToken());
                contentValues.put("exception_level", cfLoggedException.getLevel());
                contentValues.put("exception_culprit", cfLoggedException.getCulprit());
                contentValues.put("timestamp", cfLoggedException.getTimestamp());
                contentValues.put("exception_values", cfLoggedException.getCfLoggedExceptionValues());

                sqLiteDatabase.insert("USER_EXCEPTION", null, contentValues);

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Reports true when PAYMENT_EVENT has at least one row; user events and exceptions are not
     * counted, so rows left only in those tables give false.
     */
    public void checkIfPaymentsPresent(IAction<Boolean> dataPresent) {
        executor.execute(() -> {
            SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getReadableDatabase();

            long count = DatabaseUtils.queryNumEntries(sqLiteDatabase, "PAYMENT_EVENT");

            dataPresent.onAction(count > 0);
        });
    }

    /**
     * Delivers up to 20 payment events, oldest timestamp first, each with its linked user events
     * and exceptions attached. For example, with 25 stored events the first call returns the 20
     * oldest, and the other 5 appear once those are deleted.
     */
    public void getBatchPaymentEvents(IAction<List<PaymentEvent>> action) {
        executor.execute(() -> {
            SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getReadableDatabase();
            String orderBy = "timestamp ASC";
            String limit = " 20";
            Cursor cursor = sqLiteDatabase.query("PAYMENT_EVENT", null, null, null, null, null, orderBy, limit);

            ArrayList<PaymentEvent> paymentEvents = new ArrayList<>();

            try {
                while (cursor.moveToNext()) {
                    PaymentEvent paymentEvent = new PaymentEvent(cursor.getString(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("environment")), cursor.getString(cursor.getColumnIndexOrThrow("sdk_version")), cursor.getString(cursor.getColumnIndexOrThrow("source")), cursor.getString(cursor.getColumnIndexOrThrow("request_id")), cursor.getString(cursor.getColumnIndexOrThrow("release_version")), cursor.getString(cursor.getColumnIndexOrThrow("contexts")), cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")), null);
                    // The private synchronous overloads are called directly, so the linked reads
                    // happen inside this same executor task instead of being queued after it.
                    paymentEvent.setCfDbEventList(getAllEvents(paymentEvent.getToken()));
                    paymentEvent.setCfLoggedExceptions(getAllExceptions(paymentEvent.getToken()));
                    paymentEvents.add(paymentEvent);
                }
            } catch (IllegalArgumentException illegalArgumentException) {
                // This error can happen if any field is missing in DB or DB name change
                CFLoggerService.getInstance().e("CFAnalyticsDatabase", "Handled Gracefully, message: " + illegalArgumentException.getMessage());
            } finally {
                cursor.close();
            }
            // Reached even after a caught column error, so the action receives the events built
            // before the failing row, which may be an empty list.
            action.onAction(paymentEvents);
        });
    }

    /**
     * Queues the synchronous lookup and hands its list to the action on the executor thread.
     */
    public void getAllEvents(String token, IAction<List<CFDbEvent>> action) {
        executor.execute(() ->
                action.onAction(getAllEvents(token)));
    }

    /**
     * Returns every USER_EVENT row whose _id matches the token, oldest first; a missing column
     * stops reading, and the rows gathered so far are returned.
     */
    private List<CFDbEvent> getAllEvents(String token) {
        SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getReadableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = {token};
        String orderBy = "timestamp ASC";

        Cursor cursor = sqLiteDatabase.query("USER_EVENT", null, selection, selectionArgs, null, null, orderBy);

        ArrayList<CFDbEvent> events = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                CFDbEvent cfDbEvent = new CFDbEvent(cursor.getString(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getString(cursor.getColumnIndexOrThrow("network_type")), cursor.getString(cursor.getColumnIndexOrThrow("free_ram")), cursor.getString(cursor.getColumnIndexOrThrow("extra_params")), cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                events.add(cfDbEvent);
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            // This error can happen if any field is missing in DB or DB name change
            CFLoggerService.getInstance().e("CFAnalyticsDatabase", "Handled Gracefully, message: " + illegalArgumentException.getMessage());
        } finally {
            cursor.close();
        }
        return events;
    }

    public void getAllExceptions(String token, IAction<List<CFLoggedException>> action) {
        executor.execute(() -> action.onAction(getAllExceptions(token)));
    }

    /**
     * Same pattern as getAllEvents, for USER_EXCEPTION rows: matched by token, ordered by
     * timestamp, with the partial list kept if a column is missing.
     */
    private ArrayList<CFLoggedException> getAllExceptions(String token) {
        SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getReadableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = {token};
        String orderBy = "timestamp ASC";

        Cursor cursor = sqLiteDatabase.query("USER_EXCEPTION", null, selection, selectionArgs, null, null, orderBy);

        ArrayList<CFLoggedException> cfLoggedExceptions = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                CFLoggedException cfLoggedException = new CFLoggedException(cursor.getString(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("exception_values")), cursor.getString(cursor.getColumnIndexOrThrow("exception_level")), cursor.getString(cursor.getColumnIndexOrThrow("exception_culprit")), cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                cfLoggedExceptions.add(cfLoggedException);
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            // This error can happen if any field is missing in DB or DB name change
            CFLoggerService.getInstance().e("CFAnalyticsDatabase", "Handled Gracefully, message: " + illegalArgumentException.getMessage());
        } finally {
            cursor.close();
        }
        return cfLoggedExceptions;
    }

    /**
     * Runs on the caller's thread, not the executor. Removes the payment row and every user event
     * and exception that shares its token, then closes the handle, so the next call must get a
     * fresh handle from the helper.
     */
    public void deletePaymentEvent(PaymentEvent paymentEvent) {
        SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getWritableDatabase();

        String whereClause = "_id = ?";
        String[] whereArgs = {paymentEvent.getToken()};

        sqLiteDatabase.delete("PAYMENT_EVENT", whereClause, whereArgs);
        sqLiteDatabase.delete("USER_EVENT", whereClause, whereArgs);
        sqLiteDatabase.delete("USER_EXCEPTION", whereClause, whereArgs);

        sqLiteDatabase.close();
    }

    /**
     * Empties all three tables on the caller's thread; the service runs it through getExecutor so
     * that it is queued with the other database work.
     */
    public void deleteAllEvents() {
        SQLiteDatabase sqLiteDatabase = cfDatabaseHelper.getWritableDatabase();

        sqLiteDatabase.delete("PAYMENT_EVENT", null, null);
        sqLiteDatabase.delete("USER_EVENT", null, null);
        sqLiteDatabase.delete("USER_EXCEPTION", null, null);

        sqLiteDatabase.close();
    }
}
