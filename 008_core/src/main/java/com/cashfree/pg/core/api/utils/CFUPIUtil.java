package com.cashfree.pg.core.api.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class CFUPIUtil {

    public interface UPIAppsCallback {
        void onUPIAppsFetched(ArrayList<CFUPIApp> upiApps);
    }

    /**
     * The UPI apps are the activities that open a upi://pay link, one entry per package. The
     * lookup runs on the caller's thread and the callback gets a new, mutable list.
     */
    public static void getInstalledUPIApps(Context context, UPIAppsCallback callback) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
        ArrayList<CFUPIApp> upiApps = new ArrayList<>();
        HashSet<String> packages = new HashSet<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!packages.add(packageName)) {
                continue;
            }
            String icon = new String(encodeIcon(resolveInfo.loadIcon(packageManager)));
            upiApps.add(new CFUPIApp(packageName, icon, resolveInfo.loadLabel(packageManager).toString()));
        }
        callback.onUPIAppsFetched(upiApps);
    }

    /**
     * Draws the drawable at its own size (48px when it has none) and returns the PNG as Base64
     * without line breaks.
     */
    public static byte[] encodeIcon(Drawable drawable) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encode(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
