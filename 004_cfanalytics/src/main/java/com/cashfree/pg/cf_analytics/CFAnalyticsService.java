/*
 * Process-wide entry point that gates analytics on two manifest flags and routes work to the
 * database and the event bus. initialize must run first, or getInstance returns null. With
 * reporting on, events, payment events and exceptions are queued into the database, and cfevent_
 * events are also published to subscribers when the second flag is on. The send methods read a
 * batch of stored payment events and hand each one to a log handler. An event is deleted only once
 * its send reports success, so failed ones stay for a later batch.
 */
package com.cashfree.pg.cf_analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.database.CFDatabaseHelper;
import com.cashfree.pg.cf_analytics.database.CFDbEvent;
import com.cashfree.pg.cf_analytics.database.PaymentEvent;
import com.cashfree.pg.cf_analytics.event.CFAnalyticsEvent;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.cf_analytics.handler.CFSdkUtilLogHandler;
import com.cashfree.pg.cf_analytics.network.request.SDKLogRequest;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.NetworkConnectivityUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CFAnalyticsService {

    /**
     * Set only by initialize; a later initialize call replaces it with a new instance that has a
     * fresh database and bus.
     */
    @SuppressLint("StaticFieldLeak")
    private static CFAnalyticsService INSTANCE;
    private final CFAnalyticsEventBus cfAnalyticsEventBus;
    private final Context context;
    private final CFAnalyticsDatabase cfAnalyticsDatabase;
    /**
     * Single thread for bus work, so publish, setSubscriber and removeSubscriber run one at a time
     * in submission order, apart from the database executor.
     */
    private final ExecutorService executorService;
    /**
     * Bound to deletePaymentEvent, so a successful send removes that event and its linked rows.
     */
    private final OnComplete sendEventsListener;
    private final INetworkChecks networkChecks;
    private boolean telemetryEnabled;

    private CFAnalyticsService(Context context, CFAnalyticsDatabase cfAnalyticsDatabase, CFAnalyticsEventBus cfAnalyticsEventBus) {
        this.cfAnalyticsEventBus = cfAnalyticsEventBus;
        this.cfAnalyticsDatabase = cfAnalyticsDatabase;
        this.context = context;
        this.executorService = Executors.newSingleThreadExecutor();
        this.sendEventsListener = cfAnalyticsDatabase::deletePaymentEvent;
        this.networkChecks = () -> NetworkConnectivityUtil.isNetworkConnected(context);

        // Both flags are read from the host app's manifest meta-data
        boolean analyticsEnabledLocal;
        try {
            // An unknown package name, or a manifest without meta-data (null bundle), turns both
            // flags off.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            analyticsEnabledLocal = metaData.getBoolean("cashfree_pg_core_reporting_enabled", false);
            telemetryEnabled = metaData.getBoolean("cashfree_custom_analytics_subscriber_enabled", false);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            analyticsEnabledLocal = false;
            telemetryEnabled = false;
        }
        // Assigned through a local because a final field cannot be set in both the try branch and
        // the catch branch.
        analyticsEnabled = analyticsEnabledLocal;
    }

    /**
     * Read once at construction. When it is false, every method except setSubscriber and
     * removeSubscriber does nothing, and isDataPresent never calls its callback.
     */
    private final boolean analyticsEnabled;

    public static CFAnalyticsService getInstance() {
        return INSTANCE;
    }

    public static synchronized void initialize(Context context) {
        CFAnalyticsDatabase cfAnalyticsDatabase = new CFAnalyticsDatabase(new CFDatabaseHelper(context), Executors.newSingleThreadExecutor());
        CFAnalyticsEventBus cfAnalyticsEventBus = new CFAnalyticsEventBus();
        INSTANCE = new CFAnalyticsService(context, cfAnalyticsDatabase, cfAnalyticsEventBus);
    }

    public void addEvent(@NonNull String userEvent, @NonNull String token) {
        addEvent(userEvent, token, null);
    }

    /**
     * The creation-time key is written into the map handed in, so a caller's map is changed, and
     * that same map goes to both the bus and the stored event.
     */
    public void addEvent(@NonNull String userEvent, @NonNull String token, @Nullable Map<String, String> extraData) {
        if (analyticsEnabled) {
            // Only events named with the cfevent_ prefix reach subscribers, and only with the
            // telemetry flag on; every event is still stored below.
            if(telemetryEnabled && userEvent.startsWith("cfevent_")) {
                if(extraData == null)
                    extraData = new HashMap<>();
                extraData.put("event_created_at_ms" ,String.valueOf(Calendar.getInstance().getTimeInMillis()));
                publish(userEvent, extraData);
            }

            CFAnalyticsEvent cfAnalyticsEvent = new CFAnalyticsEvent(userEvent, extraData, token, context);
            cfAnalyticsDatabase.addEvent(CFDbEvent.fromCFEvent(cfAnalyticsEvent));
        }
    }

    private void publish(@NonNull String userEvent, @Nullable Map<String, String> extraData) {
        executorService.execute(() -> cfAnalyticsEventBus.publish(userEvent, extraData));
    }

    public void addPaymentEvent(CFPaymentEvent cfPaymentEvent) {
        if (analyticsEnabled) {
            cfAnalyticsDatabase.addPaymentEvent(PaymentEvent.fromCFPaymentEvent(cfPaymentEvent));
        }
    }

    public void addExceptionEvent(CFLoggedException cfLoggedException) {
        addExceptionEvent(cfLoggedException, null);
    }

    public void addExceptionEvent(CFLoggedException cfLoggedException, @Nullable Runnable onComplete) {
        if (analyticsEnabled) {
            cfAnalyticsDatabase.addException(cfLoggedException, onComplete);
        }
    }

    public void isDataPresent(IAction<Boolean> dataPresent) {
        if (analyticsEnabled) {
            cfAnalyticsDatabase.checkIfPaymentsPresent(dataPresent);
        }
    }

    public void sendPaymentEventsToBackend() {
        if (analyticsEnabled) {
            // Each call starts its own single-thread executor only to request the batch; the batch
            // callback then runs on the database executor.
            Executors.newSingleThreadExecutor().execute(() -> {
                cfAnalyticsDatabase.getBatchPaymentEvents(paymentEvents -> {
                    if (paymentEvents.size() > 0) {
                        for (PaymentEvent paymentEvent : paymentEvents) {
                            // Deletes the event only on success; a failed or unsent event remains
                            // in the table and is picked up again by a later batch.
                            IAction<Boolean> syncListener = synced -> {
                                if (synced) {
                                    sendEventsListener.onSendComplete(paymentEvent);
                                }
                            };

                            CFSdkUtilLogHandler cfSdkUtilLogHandler = CFSdkUtilLogHandler.GET(SDKLogRequest.fromPaymentEvent(paymentEvent, paymentEvent.getToken(), context), cfAnalyticsDatabase.getExecutor(), networkChecks, syncListener);
                            cfSdkUtilLogHandler.sendData(paymentEvent.getToken());
                        }
                    }
                });
            });
        }
    }

    public void sendPaymentEventsToBackendWithSessionID() {
        if (analyticsEnabled) {
            Executors.newSingleThreadExecutor().execute(() -> {
                cfAnalyticsDatabase.getBatchPaymentEvents(paymentEvents -> {
                    if (paymentEvents.size() > 0) {
                        for (PaymentEvent paymentEvent : paymentEvents) {
                            IAction<Boolean> syncListener = synced -> {
                                if (synced) {
                                    sendEventsListener.onSendComplete(paymentEvent);
                                }
                            };

                            CFSdkUtilLogHandler cfSdkUtilLogHandler = CFSdkUtilLogHandler.GET(SDKLogRequest.fromPaymentEvent(paymentEvent, paymentEvent.getToken(), context), cfAnalyticsDatabase.getExecutor(), networkChecks, syncListener);
                            // Same flow as sendPaymentEventsToBackend; only the handler method
                            // called differs.
                            cfSdkUtilLogHandler.sendDataWithSessionID(paymentEvent.getToken());
                        }
                    }
                });
            });
        }
    }

    public void sendPaymentEventsToBackendWithTokenAndType(String type) {
        if (analyticsEnabled) {
            Executors.newSingleThreadExecutor().execute(() -> {
                cfAnalyticsDatabase.getBatchPaymentEvents(paymentEvents -> {
                    if (paymentEvents.size() > 0) {
                        for (PaymentEvent paymentEvent : paymentEvents) {
                            IAction<Boolean> syncListener = synced -> {
                                if (synced) {
                                    sendEventsListener.onSendComplete(paymentEvent);
                                }
                            };

                            CFSdkUtilLogHandler cfSdkUtilLogHandler = CFSdkUtilLogHandler.GET(SDKLogRequest.fromPaymentEvent(paymentEvent, paymentEvent.getToken(), context), cfAnalyticsDatabase.getExecutor(), networkChecks, syncListener);
                            // type is passed unchanged for every event in the batch.
                            cfSdkUtilLogHandler.sendDataWithTokenAndType(paymentEvent.getToken(), type);
                        }
                    }
                });
            });
        }
    }

    public void startCapturing(String token) {
        if (analyticsEnabled) {
            CFAnalyticsUncaughtExceptionHandler.getInstance().startExceptionTracking(token);
        }
    }

    public void deleteAllEvents() {
        if (analyticsEnabled) {
            // Queued on the database executor so that the deletes run after the inserts already
            // waiting there.
            cfAnalyticsDatabase.getExecutor().execute(cfAnalyticsDatabase::deleteAllEvents);
        }
    }

    public void stopCapturing() {
        if (analyticsEnabled) {
            CFAnalyticsUncaughtExceptionHandler.getInstance().stopExceptionTracking();
        }
    }

    private CFAnalyticsDatabase getCfAnalyticsDatabase() {
        return cfAnalyticsDatabase;
    }

    private CFAnalyticsEventBus getCfAnalyticsEventBus() {
        return cfAnalyticsEventBus;
    }

    /**
     * Not gated by the reporting flag. Setting the subscriber flushes any buffered events to it on
     * the service executor. The bus holds it only weakly, so the caller must keep its own
     * reference for delivery to continue.
     */
    public void setSubscriber(CFEventsSubscriber subscriber) {
        executorService.execute(()-> {
            cfAnalyticsEventBus.setSubscriber(new WeakReference<>(subscriber));
        });
    }

    public void removeSubscriber() {
        executorService.execute(()-> {
            cfAnalyticsEventBus.setSubscriber(new WeakReference<>(null));
        });
    }

    /**
     * Callback for a completed send; the service implements it with deletePaymentEvent.
     */
    interface OnComplete {
        void onSendComplete(PaymentEvent paymentEvent);
    }
}
