package com.cashfree.pg.base;

public class Constants {
    /**
     * The ampersand is escaped so the split uses it literally.
     */
    public final static String RESP_SPLIT_REGEX = "\\&";
    public static final String RELEASE =  BuildConfig.LIBRARY_PACKAGE_NAME + "@" + BuildConfig.VERSION_NAME + "+" + BuildConfig.VERSION_CODE;
}
