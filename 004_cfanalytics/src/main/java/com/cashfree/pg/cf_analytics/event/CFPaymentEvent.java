/*
 * Bundles a batch of analytics events and logged exceptions with upload-level fields: environment,
 * token, release, SDK version, source, request id, a contexts JSON string and a timestamp. toMap
 * gives flat strings, with the event and exception lists serialized as JSON array text. toJSON
 * nests them as arrays and parses contexts into an object. The event list starts empty. The
 * exception list starts null, so setCfLoggedExceptions must be called before either conversion,
 * because getExceptionsJson iterates it.
 */
package com.cashfree.pg.cf_analytics.event;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CFPaymentEvent implements IConversion {

    private final String environment;
    private final String token;
    private final String release;
    private final String sdkVersion;
    private final String source;
    private final String requestId;
    /**
     * Expected to hold JSON object text; toJSON parses it.
     */
    private final String contexts;
    private final long timestamp;
    /**
     * Null until setCfLoggedExceptions is called.
     */
    private List<CFLoggedException> cfLoggedExceptions;
    private List<CFAnalyticsEvent> cfAnalyticsEventList;

    public CFPaymentEvent(String environment, String token, String release, String sdkVersion, String source, String requestId, String contexts, long timestamp) {
        this.environment = environment;
        this.token = token;
        this.release = release;
        this.sdkVersion = sdkVersion;
        this.source = source;
        this.requestId = requestId;
        this.contexts = contexts;
        this.timestamp = timestamp;
        cfAnalyticsEventList = new ArrayList<>();
    }

    public String getRequestId() {
        return requestId;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getToken() {
        return token;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSource() {
        return source;
    }

    public String getContexts() {
        return contexts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getRelease() {
        return release;
    }

    /**
     * Returns the live list, so adding to it changes what the conversions emit.
     */
    public List<CFAnalyticsEvent> getCfEventList() {
        return cfAnalyticsEventList;
    }

    public void setCfEventList(List<CFAnalyticsEvent> cfAnalyticsEventList) {
        this.cfAnalyticsEventList = cfAnalyticsEventList;
    }

    public List<CFLoggedException> getCfLoggedExceptions() {
        return cfLoggedExceptions;
    }

    public void setCfLoggedExceptions(List<CFLoggedException> cfLoggedExceptions) {
        this.cfLoggedExceptions = cfLoggedExceptions;
    }

    public Map<String, String> toMap() {
        final HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("environment", environment);
        // Fixed platform value, not taken from any field.
        hashMap.put("platform", "java");
        hashMap.put("dist", sdkVersion);
        hashMap.put("release", release);
        hashMap.put("source", source);
        hashMap.put("x-request-id", requestId);

        // An empty event list still gives "[]", which is not empty text, so "events" is always set
        // here.
        String eventString = getEventsJson().toString();

        if (!CFTextUtil.isEmpty(eventString))
            hashMap.put("events", eventString);

        hashMap.put("token", token);
        hashMap.put("contexts", contexts);

        // As with events, no exceptions gives "[]", so this key is always written when the list is
        // non-null.
        String exceptionString = getExceptionsJson().toString();
        if (!CFTextUtil.isEmpty(exceptionString))
            hashMap.put("exceptions", exceptionString);
        return hashMap;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("environment", environment);
            jsonObject.put("platform", "java");
            jsonObject.put("dist", sdkVersion);
            jsonObject.put("release", release);
            jsonObject.put("source", source);
            jsonObject.put("x-request-id", requestId);

            JSONArray eventsJson = getEventsJson();
            // Unlike toMap, an empty array leaves the key out entirely.
            if (eventsJson.length() > 0)
                jsonObject.put("events", eventsJson);

            jsonObject.put("token", token);
            // Non-JSON contexts text throws here, so the catch returns an object without
            // "contexts" or "exceptions".
            jsonObject.put("contexts", new JSONObject(contexts));

            JSONArray exceptionsJson = getExceptionsJson();
            if (exceptionsJson.length() > 0)
                jsonObject.put("exceptions", exceptionsJson);
        } catch (JSONException jsonException) {
            // Logs and returns whatever keys were already added.
            CFLoggerService.getInstance().e("CFPaymentEvent", jsonException.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each event contributes its own flattened toJSON object, in list order.
     */
    private JSONArray getEventsJson() {
        final JSONArray jsonArray = new JSONArray();
        for (CFAnalyticsEvent cfevent : cfAnalyticsEventList) {
            jsonArray.put(cfevent.toJSON());
        }
        return jsonArray;
    }

    /**
     * A null cfLoggedExceptions makes this loop throw a NullPointerException.
     */
    private JSONArray getExceptionsJson() {
        final JSONArray jsonArray = new JSONArray();
        for (CFLoggedException cfLoggedException : cfLoggedExceptions) {
            jsonArray.put(cfLoggedException.toJSON());
        }
        return jsonArray;
    }
}
