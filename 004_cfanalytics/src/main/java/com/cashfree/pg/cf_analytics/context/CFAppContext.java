/*
 * Reads the host app's package name, display name, version name and version code once, at
 * construction, and keeps them. toMap gives every value as a string, while toJSON keeps the build
 * number as a number, and both add the type "app". Failed lookups fall back to fixed values, so
 * construction does not fail when package info is missing.
 */
package com.cashfree.pg.cf_analytics.context;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFAppContext implements IConversion {
    private final String appIdentifier;
    private final String appName;
    private final String appVersion;
    private final int appBuild;

    /**
     * Every lookup happens here, so a long-lived instance keeps reporting the values from when it
     * was created.
     */
    public CFAppContext(Context context) {
        appIdentifier = context.getApplicationContext().getApplicationInfo().packageName;
        appName = getAppName(context);
        appVersion = getAppVersion(context);
        appBuild = getAppBuild(context);
    }

    public Map<String,String> toMap() {
        Map<String, String> appMap = new HashMap<>();
        { // application details
            appMap.put("app_identifier", appIdentifier);
            appMap.put("app_name", appName);
            appMap.put("app_version", appVersion);
            // The build is stringified here, so a failed lookup shows up as "-1".
            appMap.put("app_build", String.valueOf(appBuild));
            appMap.put("type", "app");
        }
        return appMap;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject appJson = new JSONObject();
        try {
            appJson.put("app_identifier", appIdentifier);
            appJson.put("app_name", appName);
            appJson.put("app_version", appVersion);
            appJson.put("app_build", appBuild);
            appJson.put("type", "app");
        } catch (JSONException exception) {
            CFLoggerService.getInstance().e("CFAppContext", exception.getMessage());
        }
        return appJson;
    }

    private String getAppName(Context context){
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A labelRes of 0 means the app has no label resource to resolve.
        int stringId = applicationInfo.labelRes;
        if (stringId == 0) {
            // No label resource: fall back to the plain label, then the process name
            if (applicationInfo.nonLocalizedLabel == null) {
                return applicationInfo.processName;
            }
            return applicationInfo.nonLocalizedLabel.toString();
        }
        return context.getString(stringId);
    }

    private String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Placeholder version name used when the package cannot be found.
            return "N.A.";
        }
    }

    private int getAppBuild(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 marks a build number that could not be read, since real version codes come from
            // the package info.
            return -1;
        }
    }
}
