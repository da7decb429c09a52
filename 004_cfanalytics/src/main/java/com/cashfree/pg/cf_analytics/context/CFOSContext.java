/*
 * Captures the Android release, build id, kernel version and a rooted flag once, at construction.
 * It returns them either as a string map or as a JSON object, with a fixed name of "Android" and
 * the type "os". The two outputs differ only in that rooted is a string in the map and a boolean
 * in the JSON.
 */
package com.cashfree.pg.cf_analytics.context;

import android.os.Build;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.RootUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFOSContext implements IConversion {
    private final String version;
    private final String build;
    private final String kernelVersion;
    private final boolean rooted;

    public CFOSContext() {
        this.version = Build.VERSION.RELEASE;
        this.build = Build.ID;
        // The kernel version comes from the JVM "os.version" property, which is null if the
        // property is not set.
        this.kernelVersion = System.getProperty("os.version");
        // The root check runs once, when the object is built; the result is cached, not re-checked
        // on each conversion.
        this.rooted = RootUtil.isDeviceRooted();
    }


    public Map<String,String> toMap() {
        Map<String, String> osMap = new HashMap<>();
        { // OS details
            osMap.put("name", "Android");
            osMap.put("version", version);
            osMap.put("build", build);
            osMap.put("kernel_version", kernelVersion);
            osMap.put("rooted", String.valueOf(rooted));
            osMap.put("type", "os");
        }
        return osMap;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject osJson = new JSONObject();
        try {
            osJson.put("name", "Android");
            osJson.put("version", version);
            osJson.put("build", build);
            osJson.put("kernel_version", kernelVersion);
            osJson.put("rooted", rooted);
            osJson.put("type", "os");
        } catch (JSONException exception) {
            CFLoggerService.getInstance().e("CFOSContext", exception.getMessage());
        }
        return osJson;
    }
}
