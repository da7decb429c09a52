package com.cashfree.pg.core.hidden.utils;

import com.cashfree.pg.core.BuildConfig;

public class Constants {
    public static final String RELEASE = BuildConfig.LIBRARY_PACKAGE_NAME + "@" + BuildConfig.VERSION_NAME + "+" + BuildConfig.VERSION_CODE;
}
