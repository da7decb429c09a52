package com.cashfree.pg.core.hidden.utils;

import com.cashfree.pg.core.BuildConfig;

public class Constants {
    public static final String RELEASE = BuildConfig.LIBRARY_PACKAGE_NAME + "@" + BuildConfig.VERSION_NAME + "+" + BuildConfig.VERSION_CODE;

    /**
     * The backend's base URL for each CFSession.Environment; every request path follows it.
     */
    public static final String SANDBOX_URL = "https://sandbox.cashfree.com/pg/";
    public static final String PRODUCTION_URL = "https://api.cashfree.com/pg/";

    /**
     * Sent as x-api-version with every request, the same version the other modules send.
     */
    public static final String API_VERSION = "2021-05-21";
}
