package com.cashfree.pg.core.api.utils;

/**
 * An installed UPI app: its package name, its icon as a Base64 PNG without line breaks, and its
 * label.
 */
public class CFUPIApp {

    private final String appId;
    private final String base64Icon;
    private final String displayName;

    public CFUPIApp(String appId, String base64Icon, String displayName) {
        this.appId = appId;
        this.base64Icon = base64Icon;
        this.displayName = displayName;
    }

    public String getAppId() {
        return appId;
    }

    public String getBase64Icon() {
        return base64Icon;
    }

    public String getDisplayName() {
        return displayName;
    }
}
