/*
 * Logo size path segments and the PNG extension; getImageDimension always returns the 128 size.
 */
package com.cashfree.pg.ui.hidden.utils;

public class ImageConstants {

    public static String getImageDimension() {
        return IMAGE_SIZE_128;
    }

    /**
     * Each size ends in a slash so it can go straight before a file name in a URL.
     */
    public static final String IMAGE_SIZE_32 = "32/";
    public static final String IMAGE_SIZE_64 = "64/";
    public static final String IMAGE_SIZE_128 = "128/";

    public static final String IMAGE_EXTENSION_PNG = ".png";
}
