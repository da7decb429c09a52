package com.cashfree.pg.cf_analytics.event;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device state captured with each event. Never null: the event columns are NOT NULL.
 */
final class ContextUtils {

    /**
     * Available memory in bytes, "0" where it cannot be read.
     */
    static String getFreeRam(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "0";
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return String.valueOf(memoryInfo.availMem);
    }

    /**
     * The active network's type name, such as WIFI or MOBILE, NONE when not connected, or UNKNOWN
     * when the network has no type name.
     */
    static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        return networkInfo.getTypeName() == null ? "UNKNOWN" : networkInfo.getTypeName();
    }
}
