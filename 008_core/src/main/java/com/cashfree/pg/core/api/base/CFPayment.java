package com.cashfree.pg.core.api.base;

import android.os.Build;

import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.core.BuildConfig;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;

/**
 * A payment for one session. Besides the theme it records which SDK flavour and framework started
 * it, which getSource reports.
 */
public abstract class CFPayment implements IDescription {

    private final CFSession cfSession;
    private CFTheme theme;
    private CFSDKFlavour cfSDKFlavour = CFSDKFlavour.DROP;
    private CFSDKFramework cfsdkFramework = CFSDKFramework.ANDROID;
    private String browserVersion = "NA";

    public CFPayment(CFSession cfSession) {
        this.cfSession = cfSession;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    public CFTheme getTheme() {
        return theme;
    }

    public void setTheme(CFTheme theme) {
        this.theme = theme;
    }

    public CFSDKFlavour getCfSDKFlavour() {
        return cfSDKFlavour;
    }

    public void setCfSDKFlavour(CFSDKFlavour cfSDKFlavour) {
        this.cfSDKFlavour = cfSDKFlavour;
    }

    public CFSDKFramework getCfsdkFramework() {
        return cfsdkFramework;
    }

    public void setCfsdkFramework(CFSDKFramework cfsdkFramework) {
        this.cfsdkFramework = cfsdkFramework;
    }

    public CFPayment withBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
        return this;
    }

    /**
     * Eight parts joined by "-": framework, flavour, flavour version, framework version, platform,
     * OS API level, core version code and browser version. Readers split on "-" and read by
     * position, so no part may contain a dash.
     */
    public String getSource() {
        return cfsdkFramework.name + "-" + cfSDKFlavour.name + "-" + cfSDKFlavour.version + "-" + cfsdkFramework.version
               + "-android-" + Build.VERSION.SDK_INT + "-" + BuildConfig.VERSION_CODE + "-" + browserVersion;
    }

    /**
     * The flavour of checkout that started the payment. withVersion returns a copy, so the shared
     * constants never change.
     */
    public static final class CFSDKFlavour {
        public static final CFSDKFlavour DROP = new CFSDKFlavour("drop", BuildConfig.VERSION_NAME);
        public static final CFSDKFlavour INTENT = new CFSDKFlavour("intent", BuildConfig.VERSION_NAME);

        private final String name;
        private final String version;

        private CFSDKFlavour(String name, String version) {
            this.name = name;
            this.version = version;
        }

        /**
         * Throws IllegalArgumentException for a name that is no flavour.
         */
        public static CFSDKFlavour fromString(String name) {
            for (CFSDKFlavour flavour : new CFSDKFlavour[]{DROP, INTENT}) {
                if (flavour.name.equalsIgnoreCase(name)) {
                    return flavour;
                }
            }
            throw new IllegalArgumentException("unknown sdk flavour: " + name);
        }

        public CFSDKFlavour withVersion(String version) {
            return new CFSDKFlavour(name, version);
        }
    }

    /**
     * The app framework the SDK runs in; a native app is ANDROID.
     */
    public static final class CFSDKFramework {
        public static final CFSDKFramework ANDROID = new CFSDKFramework("android", BuildConfig.VERSION_NAME);

        private final String name;
        private final String version;

        private CFSDKFramework(String name, String version) {
            this.name = name;
            this.version = version;
        }

        /**
         * Throws IllegalArgumentException for a name that is no framework.
         */
        public static CFSDKFramework fromString(String name) {
            if (ANDROID.name.equalsIgnoreCase(name)) {
                return ANDROID;
            }
            throw new IllegalArgumentException("unknown sdk framework: " + name);
        }

        public CFSDKFramework withVersion(String version) {
            return new CFSDKFramework(name, version);
        }
    }
}
