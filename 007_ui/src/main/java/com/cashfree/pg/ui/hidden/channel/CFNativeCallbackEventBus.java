/*
 * Process-wide channel that carries a payment outcome to a registered CFCheckoutResponseCallback.
 * Each published event is stored and delivery is attempted at once; if no callback is reachable,
 * the event waits until setCfPaymentCallback registers one. initialize must run before
 * getInstance, which otherwise returns null. Every delivery attempt also resets the payment
 * service's UI flags and flushes analytics.
 */
package com.cashfree.pg.ui.hidden.channel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cashfree.pg.base.CFEventBus;
import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.hidden.CFPaymentService;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public class CFNativeCallbackEventBus extends CFEventBus<CFNativeCallbackEventBus.CFPaymentCallbackEvent, CFNativeCallbackEventBus.CFPaymentCallbackEvent> {

    /**
     * Replaced by each initialize call; references taken earlier from getInstance keep pointing at
     * the old bus.
     */
    protected static CFNativeCallbackEventBus INSTANCE;
    /**
     * Only the latest undelivered event is kept: a new event overwrites it, and a successful
     * delivery clears it to null.
     */
    protected CFPaymentCallbackEvent storedCFPaymentCallbackEvent;
    /**
     * Held weakly, so the caller must keep its own strong reference; once the callback is
     * collected, get returns null and events stay stored.
     */
    private WeakReference<CFCheckoutResponseCallback> cfCheckoutResponseCallback = new WeakReference<>(null);

    protected CFNativeCallbackEventBus(ExecutorService executorService) {
        super(executorService);
        // Keep the event until a callback consumes it
        // Holding and delivering share the lock of setCfPaymentCallback, so an event arriving
        // while a callback registers is delivered once.
        this.subscribe(inputEvent -> {
            synchronized (CFNativeCallbackEventBus.class) {
                storedCFPaymentCallbackEvent = inputEvent;
                triggerCallback(inputEvent);
            }
        });
    }

    public static void initialize(ExecutorService executorService) {
        INSTANCE = new CFNativeCallbackEventBus(executorService);
    }

    public static CFNativeCallbackEventBus getInstance() {
        return INSTANCE;
    }

    /**
     * Passing null leaves events stored. Registering after an event was published delivers it
     * immediately, e.g. a failure that arrived while no callback existed.
     */
    public void setCfPaymentCallback(CFCheckoutResponseCallback cfPaymentCallback) {
        synchronized (CFNativeCallbackEventBus.class) {
            cfCheckoutResponseCallback = new WeakReference<>(cfPaymentCallback);
        }
        checkAndFireStoredEvent();
    }

    private void checkAndFireStoredEvent() {
        synchronized (CFNativeCallbackEventBus.class) {
            if (storedCFPaymentCallbackEvent != null) {
                triggerCallback(storedCFPaymentCallbackEvent);
            }
        }
    }

    /**
     * Clears the stored event only when a callback was present; an event with no callback stays
     * for checkAndFireStoredEvent. The service flag and analytics calls below run on every call,
     * including the held-event case and the later replay.
     */
    protected void triggerCallback(CFPaymentCallbackEvent inputEvent) {
        switch (inputEvent.eventId) {
            // Delivery is posted to the UI thread, to the callback read once here and held strongly
            // until the posted task runs.
            case onVerify: {                
                CFCheckoutResponseCallback callback = cfCheckoutResponseCallback.get();
                if(callback != null){
                    storedCFPaymentCallbackEvent = null;
                    ThreadUtil.runOnUIThread(() -> {
                        callback.onPaymentVerify(inputEvent.orderId);
                    });
                }                
                break;
            }

            case onFailure: {
                CFCheckoutResponseCallback callback = cfCheckoutResponseCallback.get();
                if(callback != null){
                    storedCFPaymentCallbackEvent = null;
                    ThreadUtil.runOnUIThread(() -> {
                        callback.onPaymentFailure(inputEvent.errorResponse, inputEvent.orderId);
                    });
                }
            }

            default:
                break;
        }
        CFPaymentService.getInstance().setFromUI(false);
        CFPaymentService.getInstance().setSeamlessUI(false);
        CFAnalyticsService.getInstance().stopCapturing();
        CFAnalyticsService.getInstance().sendPaymentEventsToBackendWithSessionID();
    }

    @Override
    public CFPaymentCallbackEvent transformResponse(CFPaymentCallbackEvent inputEvent) {
        return inputEvent;
    }

    /**
     * Immutable payload; eventId has no getter and is read only by the enclosing bus.
     */
    public static class CFPaymentCallbackEvent {
        private final CFNativeCallbackEvents eventId;
        private final String orderId;
        private final CFErrorResponse errorResponse;

        /**
         * For events with no order id or error; both stay null.
         */
        public CFPaymentCallbackEvent(@NonNull CFNativeCallbackEvents cfNativeCallbackEvents) {
            this.eventId = cfNativeCallbackEvents;
            orderId = null;
            errorResponse = null;
        }
        public CFPaymentCallbackEvent(@NonNull CFNativeCallbackEvents cfNativeCallbackEvents,
                                      @Nullable String orderId,
                                      @Nullable CFErrorResponse errorResponse) {
            this.eventId = cfNativeCallbackEvents;
            this.orderId = orderId;
            this.errorResponse = errorResponse;
        }

        public String getOrderId() {
            return orderId;
        }

        public CFErrorResponse getErrorResponse() {
            return errorResponse;
        }
    }
}
