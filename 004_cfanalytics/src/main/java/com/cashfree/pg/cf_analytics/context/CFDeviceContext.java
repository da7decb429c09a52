/*
 * Takes a one-time snapshot of device details at construction: model and brand strings from Build,
 * screen metrics, orientation, language and locale from the system Resources, the default time
 * zone, and the supported ABIs. The user id is supplied by the caller and kept as given. toMap
 * turns every value into a string, including the ABI list as JSON array text. toJSON keeps the
 * numbers as numbers and the ABI list as a real JSON array, and both add the type "device".
 */
package com.cashfree.pg.cf_analytics.context;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CFDeviceContext implements IConversion {
    private final String name;
    private final String family;
    private final String model;
    private final String modelID;
    private final String orientation;
    private final String manufacturer;
    private final String brand;
    private final float screenDensity;
    private final int screenDPI;
    private final int screenHeightPixels;
    private final int screenWidthPixels;
    /**
     * Reported under the key "id" in both outputs.
     */
    private final String userID;
    private final String timezone;
    private final String[] archs;
    private final String language;
    private final String locale;

    /**
     * Values are read once here, so later rotations or locale changes are not reflected in an
     * existing instance.
     */
    public CFDeviceContext(String userID) {
        this.name = Build.MODEL;
        // The family is the first space-separated word of the model, e.g. "Pixel 7" gives "Pixel";
        // a model with no space gives the whole model string.
        this.family = Build.MODEL.split(" ")[0];
        this.model = Build.MODEL;
        this.modelID = Build.ID;
        // Every value other than portrait, including undefined or square, is reported as
        // landscape.
        this.orientation = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        this.manufacturer = Build.MANUFACTURER;
        this.brand = Build.BRAND;
        // Resources.getSystem reads the system-wide configuration and display metrics, not the
        // calling app's own resources.
        this.screenDensity = Resources.getSystem().getDisplayMetrics().density;
        this.screenDPI = Resources.getSystem().getDisplayMetrics().densityDpi;
        this.screenHeightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        this.screenWidthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        this.timezone = TimeZone.getDefault().getID();
        this.archs = getArchs();
        this.language = Resources.getSystem().getConfiguration().locale.getLanguage();
        this.locale = Resources.getSystem().getConfiguration().locale.toString();
        this.userID = userID;
    }

    /**
     * Build.SUPPORTED_ABIS exists only from Lollipop on; older devices get an empty array, which
     * serializes as "[]".
     */
    private String[] getArchs(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return Build.SUPPORTED_ABIS;
        }
        return new String[0];
    }

    public Map<String,String> toMap() {
        Map<String, String> deviceMap = new HashMap<>();
        { // Device details
            deviceMap.put("name", name);
            deviceMap.put("family", family);
            deviceMap.put("model", model);
            deviceMap.put("model_id", modelID);
            deviceMap.put("orientation", orientation);
            deviceMap.put("manufacturer", manufacturer);
            deviceMap.put("brand", brand);
            deviceMap.put("screen_density", String.valueOf(screenDensity));
            deviceMap.put("screen_dpi", String.valueOf(screenDPI));
            deviceMap.put("screen_height_pixels", String.valueOf(screenHeightPixels));
            deviceMap.put("screen_width_pixels", String.valueOf(screenWidthPixels));
            deviceMap.put("id", userID);
            deviceMap.put("timezone", timezone);
            // The ABI list becomes JSON array text, e.g. ["arm64-v8a","armeabi-v7a"], so the map
            // still holds only strings.
            deviceMap.put("archs", getArchArray().toString());
            deviceMap.put("language", language);
            deviceMap.put("locale", locale);
            deviceMap.put("type", "device");
        }
        return deviceMap;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("name", name);
            deviceJson.put("family", family);
            deviceJson.put("model", model);
            deviceJson.put("model_id", modelID);
            deviceJson.put("orientation", orientation);
            deviceJson.put("manufacturer", manufacturer);
            deviceJson.put("brand", brand);
            deviceJson.put("screen_density", screenDensity);
            deviceJson.put("screen_dpi", screenDPI);
            deviceJson.put("screen_height_pixels", screenHeightPixels);
            deviceJson.put("screen_width_pixels", screenWidthPixels);
            deviceJson.put("id", userID);
            deviceJson.put("timezone", timezone);
            deviceJson.put("archs", getArchArray());
            deviceJson.put("language", language);
            deviceJson.put("locale", locale);
            deviceJson.put("type", "device");
        } catch (Exception exception) {
            CFLoggerService.getInstance().e("CFDeviceContext", exception.getMessage());
        }
        return deviceJson;
    }

    /**
     * Builds a new JSONArray on each call from the stored ABI array, so both output methods share
     * one conversion.
     */
    private JSONArray getArchArray() {
        JSONArray archArray = new JSONArray();
        for (String arch : this.archs) {
            archArray.put(arch);
        }
        return archArray;
    }
}
