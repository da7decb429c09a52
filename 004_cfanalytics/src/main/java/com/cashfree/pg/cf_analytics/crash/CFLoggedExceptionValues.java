/*
 * Describes one exception entry (type, message value, module, thread id and its stack frames) and
 * converts it to a string map or a JSON object. Both conversions build the stack trace through
 * getStackTraceObject, which wraps each frame's JSON under a "frames" key. Both add a mechanism
 * block only when the entry has been marked unhandled via setHandled(false).
 */
package com.cashfree.pg.cf_analytics.crash;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFLoggedExceptionValues implements IConversion {
    private final String type;
    private final String value;
    private final String module;
    /**
     * Must not be null, since getStackTraceObject iterates it on every conversion.
     */
    private final List<CFStackTraceFrame> stacktraces;
    private final long threadID;
    /**
     * Defaults to true, so a mechanism block appears only after setHandled(false) is called.
     */
    private boolean handled = true;

    public CFLoggedExceptionValues(String type, String value, String module, List<CFStackTraceFrame> stacktraces, long threadID) {
        this.type = type;
        this.value = value;
        this.module = module;
        this.stacktraces = stacktraces;
        this.threadID = threadID;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public List<CFStackTraceFrame> getStacktraces() {
        return stacktraces;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }


    public Map<String, String> toMap() {

        HashMap<String, String> cfValues = new HashMap<>();

        cfValues.put("type", type);
        cfValues.put("value", value);
        cfValues.put("module", module);
        // Unlike toJSON, the map stores the stack trace and mechanism as JSON text, e.g.
        // {"frames":[...]}.
        cfValues.put("stacktrace", getStackTraceObject().toString());
        cfValues.put("thread_id", String.valueOf(threadID));
        if (!handled)
            cfValues.put("mechanism", getMechanismJson().toString());
        return cfValues;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject cfValuesJson = new JSONObject();
        try {
            cfValuesJson.put("type", type);
            cfValuesJson.put("value", value);
            cfValuesJson.put("module", module);
            cfValuesJson.put("stacktrace", getStackTraceObject());
            cfValuesJson.put("thread_id", threadID);
            // Because the mechanism is written only when handled is false, its "handled" field is
            // always false in the output.
            if (!handled)
                cfValuesJson.put("mechanism", getMechanismJson());
        } catch (JSONException exception) {
            CFLoggerService.getInstance().e("CFExceptionValues", exception.getMessage());
        }
        return cfValuesJson;
    }

    /**
     * Frames are emitted in list order; an empty list yields {"frames":[]}.
     */
    private JSONObject getStackTraceObject() {
        JSONArray traceArray = new JSONArray();
        for (CFStackTraceFrame cfStackTraceFrame : stacktraces) {
            traceArray.put(cfStackTraceFrame.toJSON());
        }
        JSONObject traceObject = new JSONObject();
        try {
            traceObject.put("frames", traceArray);
        } catch (JSONException exception) {
            CFLoggerService.getInstance().e("CFExceptionValues", exception.getMessage());
        }
        return traceObject;
    }


    private JSONObject getMechanismJson() {
        JSONObject mechanismJson = new JSONObject();
        try {
            // The type string is fixed and does not depend on how the exception was caught.
            mechanismJson.put("type", "UncaughtExceptionHandler");
            mechanismJson.put("handled", handled);
        } catch (JSONException exception) {
            CFLoggerService.getInstance().e("CFExceptionValues", exception.getMessage());
        }
        return mechanismJson;
    }
}
