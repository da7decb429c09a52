/*
 * Holds one analytics event: its name, capture time in epoch milliseconds, an order token, free
 * RAM and network type strings, and a string map of extra data. The constructor stamps the current
 * time and reads RAM and network from the Context. fromCFDbEvent builds an event the same way,
 * then overwrites those fields with the stored row's values and parses its extra-parameter JSON
 * back into a map. toMap and toJSON flatten everything into one level and write the extra data
 * last, so an extra key such as "name" replaces the built-in value. extraDataToString produces the
 * JSON text that getDataFromJson reads back.
 */
package com.cashfree.pg.cf_analytics.event;

import android.content.Context;

import androidx.annotation.Nullable;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.database.CFDbEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFAnalyticsEvent implements IConversion {
    private final String eventName;
    private long timeStamp;
    private String orderToken;
    private String freeRam;
    private String networkType;
    @Nullable
    private Map<String, String> extraData;
    /**
     * Formats with the device locale as day-month-year hours:minutes:seconds:milliseconds, used
     * only for the "timeStampFormatted" field.
     */
    private final SimpleDateFormat simpleDateFormat;

    public CFAnalyticsEvent(String eventName, @Nullable Map<String, String> extraData, String token, Context context) {
        this.eventName = eventName;
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS", Locale.getDefault());
        // Epoch milliseconds; the locale only picks the calendar type and does not change this
        // value.
        timeStamp = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        freeRam = ContextUtils.getFreeRam(context);
        networkType = ContextUtils.getNetworkType(context);
        orderToken = token;
        // A null map becomes an empty one, so extraData is non-null after construction. A caller's
        // map is kept by reference, so later changes to it appear in this event.
        if (extraData != null) {
            this.extraData = extraData;
        } else {
            this.extraData = new HashMap<>();
        }
    }

    public static CFAnalyticsEvent fromCFDbEvent(CFDbEvent cfDbEvent, String token, Context context) {
        // The constructor still reads the current time and device state, but the next lines
        // replace them with the stored values, so a reloaded event keeps the time and token from
        // when it was recorded.
        CFAnalyticsEvent cfAnalyticsEvent = new CFAnalyticsEvent(cfDbEvent.getName(), null, token, context);
        cfAnalyticsEvent.orderToken = cfDbEvent.getToken();
        cfAnalyticsEvent.networkType = cfDbEvent.getNetworkType();
        cfAnalyticsEvent.timeStamp = cfDbEvent.getTimestamp();
        cfAnalyticsEvent.freeRam = cfDbEvent.getMemoryAvailable();
        cfAnalyticsEvent.extraData = cfAnalyticsEvent.getDataFromJson(cfDbEvent.getExtraParameters());
        return cfAnalyticsEvent;
    }

    public String getEventName() {
        return eventName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getOrderToken() {
        return orderToken;
    }

    @Nullable
    public Map<String, String> getExtraData() {
        return extraData;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getFreeRam() {
        return freeRam;
    }

    public Map<String, String> toMap() {
        final HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("name", eventName);
        // DateFormat formats the boxed long as a date, e.g. 0 ms at UTC gives "01-01-1970
        // 00:00:00:000".
        hashMap.put("timeStampFormatted", simpleDateFormat.format(timeStamp));
        // Seconds as a double, so 1500 ms gives "1.5" and epoch-sized values keep their fraction.
        hashMap.put("timeStamp", String.valueOf(timeStamp / 1000.0));

        if (networkType != null)
            hashMap.put("networkType", networkType);
        if (freeRam != null)
            hashMap.put("memoryAvailable", freeRam);
        if (extraData != null)
            hashMap.putAll(extraData);
        return hashMap;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", eventName);
            jsonObject.put("timeStampFormatted", simpleDateFormat.format(timeStamp));
            // Written as a JSON number, while toMap stores the same value as a string.
            jsonObject.put("timeStamp", timeStamp / 1000.0);


            if (networkType != null)
                jsonObject.put("networkType", networkType);

            if (freeRam != null)
                jsonObject.put("memoryAvailable", freeRam);

            // Extra keys go in after the built-in keys, so a duplicate key silently overwrites the
            // built-in value.
            if (extraData != null) {
                Set<String> keys = extraData.keySet();
                for (String key : keys) {
                    jsonObject.put(key, extraData.get(key));
                }
            }
        } catch (JSONException jsonException) {
            CFLoggerService.getInstance().e("CFEvent", jsonException.getMessage());
        }
        return jsonObject;
    }

    /**
     * Reverses extraDataToString. Null or malformed text is logged and yields an empty map; a
     * failure partway through keeps the entries already read.
     */
    private Map<String, String> getDataFromJson(String extraParameters) {
        Map<String, String> extraData = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(extraParameters);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = jsonObject.getString(k);
                extraData.put(k, v);
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e("CFEvent", e.getMessage());
        }
        return extraData;
    }

    /**
     * Serializes only the extra map, e.g. {a=1} gives {"a":"1"}, which is the form getDataFromJson
     * parses.
     */
    public String extraDataToString() {
        JSONObject jsonObject = new JSONObject();
        try {
            Set<String> keys = extraData.keySet();
            for (String key : keys) {
                jsonObject.put(key, extraData.get(key));
            }
        } catch (JSONException jsonException) {
            CFLoggerService.getInstance().e("CFEvent", jsonException.getMessage());
        }
        return jsonObject.toString();
    }
}
