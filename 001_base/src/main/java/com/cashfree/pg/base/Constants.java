/*
 * Shared constants: a regex that splits on a literal ampersand, and a release tag of the form
 * package@version+code.
 */
package com.cashfree.pg.base;

public class Constants {
    public static final String RESP_SPLIT_REGEX = "\\&";
    public static final String RELEASE = BuildConfig.LIBRARY_PACKAGE_NAME +"@"+BuildConfig.VERSION_NAME+"+"+BuildConfig.VERSION_CODE;
}
