/*
 * Installs packages into Robolectric's package manager, each with activities that take VIEW links
 * of one scheme. It then checks that getInstalledUPIApps reports, in one callback, each app that
 * opens upi links exactly once, with its label and an icon that decodes.
 */
package com.cashfree.pg.core.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CFUPIUtilTest {

    @Test
    public void listsEachAppThatOpensUpiLinksOnce() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // This app has two matching activities, so the listing must merge them into one entry.
        install(packageManager, "com.phonepe.app", "PhonePe", "upi", "Pay", "Collect");
        install(packageManager, "in.org.npci.upiapp", "BHIM", "upi", "Main");
        // An app that only opens https links must not be listed.
        install(packageManager, "com.example.browser", "Browser", "https", "Main");

        List<ArrayList<CFUPIApp>> results = new ArrayList<>();
        // The callback's list is collected so the test can check that it arrived exactly once.
        CFUPIUtil.getInstalledUPIApps(context, results::add);

        assertEquals(1, results.size());
        Map<String, String> names = new HashMap<>();
        for (CFUPIApp app : results.get(0)) {
            names.put(app.getAppId(), app.getDisplayName());
            // The icon is a Base64 PNG that the QR decoder also reads.
            assertNotNull(CFQRUtil.getBitmapFromBase64Icon(app.getBase64Icon()));
        }
        // The map holds one entry per app id, so a duplicate would go unseen here; the size check
        // on the next line catches it.
        assertEquals(Map.of("com.phonepe.app", "PhonePe", "in.org.npci.upiapp", "BHIM"), names);
        assertEquals(2, results.get(0).size());
    }

    /** An app whose activities each open links of the scheme. */
    private static void install(ShadowPackageManager packageManager, String packageName, String label,
                                String scheme, String... activities) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // The display name the util reports comes from this label.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(packageInfo);
        for (String activity : activities) {
            ActivityInfo activityInfo = new ActivityInfo();
            activityInfo.packageName = packageName;
            activityInfo.name = packageName + "." + activity;
            activityInfo.applicationInfo = packageInfo.applicationInfo;
            packageManager.addOrUpdateActivity(activityInfo);
            // The VIEW action, DEFAULT category and scheme together are what an activity needs to
            // receive implicit link intents.
            IntentFilter filter = new IntentFilter("android.intent.action.VIEW");
            filter.addCategory("android.intent.category.DEFAULT");
            filter.addDataScheme(scheme);
            packageManager.addIntentFilterForActivity(new ComponentName(packageName, activityInfo.name), filter);
        }
    }
}
