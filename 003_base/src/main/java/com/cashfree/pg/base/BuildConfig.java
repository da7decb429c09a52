package com.cashfree.pg.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.cashfree.pg.base";
  public static final String BUILD_TYPE = "release";
  public static final Integer VERSION_CODE = 10001;
  public static final String VERSION_NAME = "1.0.1";
}
