package com.cashfree.pg.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cashfree.pg.core";
  public static final String BUILD_TYPE = "release";
  public static final Integer VERSION_CODE = 20121;
  public static final String VERSION_NAME = "2.1.21";
}
