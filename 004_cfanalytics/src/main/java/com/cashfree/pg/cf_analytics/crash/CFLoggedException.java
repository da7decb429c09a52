/*
 * Holds one logged exception record (level, culprit, timestamp and a serialized values string) and
 * renders it either as a flat string map or as a JSON object. toMap passes the values text through
 * unchanged, while toJSON parses it into a JSON array. The token is kept and exposed by its
 * getter, but neither conversion writes it.
 */
package com.cashfree.pg.cf_analytics.crash;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.CFTextUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFLoggedException implements IConversion {
    private final String token;
    /**
     * Expected to hold JSON array text, because toJSON parses it with new JSONArray.
     */
    private final String cfLoggedExceptionValues;
    private final String level;
    private final String culprit;
    private final long timestamp;

    public CFLoggedException(String token, String cfLoggedExceptionValues, String level, String culprit, long timestamp) {
        this.token = token;
        this.cfLoggedExceptionValues = cfLoggedExceptionValues;
        this.level = level;
        this.culprit = culprit;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public String getLevel() {
        return level;
    }

    public String getCulprit() {
        return culprit;
    }

    public String getCfLoggedExceptionValues() {
        return cfLoggedExceptionValues;
    }

    public Map<String, String> toMap() {
        HashMap<String, String> exceptionMap = new HashMap<>();

        exceptionMap.put("level", level);
        exceptionMap.put("culprit", culprit);
        // Divides by 1000.0 and formats the double, so 1500 becomes "1.5"; results of 10^7 or more
        // print in scientific form, e.g. 12345678000 gives "1.2345678E7".
        exceptionMap.put("timestamp", String.valueOf(timestamp / 1000.0));
        exceptionMap.put("values", cfLoggedExceptionValues);

        return exceptionMap;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject exceptionJson = new JSONObject();
        try {
            exceptionJson.put("level", level);
            exceptionJson.put("culprit", culprit);
            exceptionJson.put("timestamp", timestamp / 1000.0);
            // Empty values skip the key. Malformed text throws JSONException, which is caught
            // below after level, culprit and timestamp are already set, so a partial object is
            // returned.
            if (!CFTextUtil.isEmpty(cfLoggedExceptionValues))
                exceptionJson.put("values", new JSONArray(cfLoggedExceptionValues));
        } catch (JSONException exception) {
            CFLoggerService.getInstance().e(CFLoggedException.class.getSimpleName(), exception.getMessage());
        }
        return exceptionJson;
    }
}
