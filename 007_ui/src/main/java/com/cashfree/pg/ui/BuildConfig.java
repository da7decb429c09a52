package com.cashfree.pg.ui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cashfree.pg.ui";
  public static final String BUILD_TYPE = "release";
  public static final Integer VERSION_CODE = 20121;
  public static final String VERSION_NAME = "2.1.21";
  public static final String DEFAULT_HEADERS = "{\"x-api-version\":\"2021-05-21\"}";
  public static final String PRODUCTION_URL = "https://api.cashfree.com/pg/";
  public static final String PROD_PG_CONSUMER_URL = "https://receiver.cashfree.com/pgnextgenconsumer/";
  public static final String SANDBOX_PG_CONSUMER_URL = "https://sandbox.cashfree.com/pgnextgenconsumer/";
  public static final String SANDBOX_URL = "https://sandbox.cashfree.com/pg/";
}
