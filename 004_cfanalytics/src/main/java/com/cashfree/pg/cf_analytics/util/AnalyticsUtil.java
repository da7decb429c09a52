/*
 * Builds the contexts JSON text attached to analytics events. It holds app, os and device sections
 * gathered from the given Android context and the optional user id.
 */
package com.cashfree.pg.cf_analytics.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.context.CFAppContext;
import com.cashfree.pg.cf_analytics.context.CFDeviceContext;
import com.cashfree.pg.cf_analytics.context.CFOSContext;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsUtil {

    @NonNull
    public static String prepareContexts(
        @NonNull
        Context ctx,
        @Nullable
        String userID) {
        JSONObject contexts = new JSONObject();

        // The sections are added in order, so a JSONException stops at the failing one. The error
        // is logged under the CFPaymentEvent tag, and the sections added so far are still returned
        // as a string.
        try {
            JSONObject app = new CFAppContext(ctx).toJSON();
            contexts.put("app", app);
            JSONObject os = new CFOSContext().toJSON();
            contexts.put("os", os);
            // userID may be null and is passed to the device context as is.
            JSONObject device = new CFDeviceContext(userID).toJSON();
            contexts.put("device", device);
        } catch (JSONException e) {
            CFLoggerService.getInstance().e(CFPaymentEvent.class.getSimpleName(), e.getMessage());
        }
        return contexts.toString();
    }

}
