/*
 * Wraps a CFPaymentEvent as the body of an SDK log upload, built either directly or from a stored
 * PaymentEvent. toJSON serializes the event, Base64-encodes that JSON text and puts it under a
 * single data key. getDescription reuses that output, and getEnvironment lets the logging request
 * pick its endpoint.
 */
package com.cashfree.pg.cf_analytics.network.request;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.database.CFDbEvent;
import com.cashfree.pg.cf_analytics.database.PaymentEvent;
import com.cashfree.pg.cf_analytics.event.CFAnalyticsEvent;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SDKLogRequest implements IConversion, IDescription {

    @NonNull
    private final CFPaymentEvent paymentEvent;

    public SDKLogRequest(
            @NonNull
            CFPaymentEvent paymentEvent
    ) {
        this.paymentEvent = paymentEvent;
    }

    /**
     * Copies the stored event's metadata into a new CFPaymentEvent and converts each CFDbEvent in
     * list order, using the given token and context. The logged exceptions are carried over as
     * they are. An empty db list yields an empty event list.
     */
    public static SDKLogRequest fromPaymentEvent(PaymentEvent event, String token, Context context) {
        CFPaymentEvent cfEvent = new CFPaymentEvent(event.getEnvironment(), event.getToken(), event.getRelease(),
                event.getSdkVersion(), event.getSource(), event.getRequestId(), event.getContexts(), event.getTimestamp());
        ArrayList<CFAnalyticsEvent> cfEventList = new ArrayList<>();
        for (CFDbEvent dbEvent : event.getCfDbEventList()) {
            CFAnalyticsEvent analyticsEvent = CFAnalyticsEvent.fromCFDbEvent(dbEvent, token, context);
            cfEventList.add(analyticsEvent);
        }
        cfEvent.setCfEventList(cfEventList);
        cfEvent.setCfLoggedExceptions(event.getCfLoggedExceptions());
        return new SDKLogRequest(cfEvent);
    }

    public String getEnvironment(){
        return paymentEvent.getEnvironment();
    }

    @Override
    public Map<String, String> toMap() {
        return null;
    }

    @Override
    @NonNull
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // NO_WRAP keeps the Base64 text on one line. If a JSONException is thrown, it is
            // logged and the object is returned without a data key.
            json.put("data", Base64.encodeToString(paymentEvent.toJSON().toString().getBytes(), Base64.NO_WRAP));
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("SDKLoggingRequest", e.getMessage());
        }
        return json;
    }

    @Override
    public String getDescription() {
        return toJSON().toString();
    }
}
