/*
 * Represents a single stack frame (function, module, file name, absolute path, line number and an
 * in-app flag) and converts it to a string map or a JSON object with the same keys.
 * CFLoggedExceptionValues collects these frames and serializes each one with toJSON.
 */
package com.cashfree.pg.cf_analytics.crash;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CFStackTraceFrame implements IConversion {
    private final String function;
    private final String module;
    private final String filename;
    private final String absPath;
    private final int lineno;
    /**
     * Starts false; only setInApp changes it, and both conversions always emit it.
     */
    private boolean inApp = false;

    public CFStackTraceFrame(String function, String module, String filename, String absPath, int lineno) {
        this.function = function;
        this.module = module;
        this.filename = filename;
        this.absPath = absPath;
        this.lineno = lineno;
    }

    public void setInApp(boolean inApp) {
        this.inApp = inApp;
    }

    public String getModule() {
        return module;
    }

    public String getFunction() {
        return function;
    }


    public String getFilename() {
        return filename;
    }

    public Map<String, String> toMap() {
        HashMap<String, String> frameMap = new HashMap<>();

        frameMap.put("function", function);
        frameMap.put("module", module);
        frameMap.put("filename", filename);
        frameMap.put("abs_path", absPath);
        // A negative line number omits the "lineno" key, so -1 drops it while 0 is kept; toJSON
        // follows the same rule.
        if (lineno >= 0)
            frameMap.put("lineno", String.valueOf(lineno));
        frameMap.put("in_app", String.valueOf(inApp));

        return frameMap;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject frameJson = new JSONObject();
        try {
            frameJson.put("function", function);
            frameJson.put("module", module);
            frameJson.put("filename", filename);
            frameJson.put("abs_path", absPath);
            if (lineno >= 0)
                frameJson.put("lineno", lineno);
            // Written as a JSON boolean here but as the text "true" or "false" in toMap.
            frameJson.put("in_app", inApp);
        } catch (JSONException exception) {
            CFLoggerService.getInstance().e("CFStackFrame", exception.getMessage());
        }
        return frameJson;
    }
}
