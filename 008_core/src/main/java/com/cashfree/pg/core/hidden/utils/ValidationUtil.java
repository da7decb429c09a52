package com.cashfree.pg.core.hidden.utils;

import java.util.regex.Pattern;

public class ValidationUtil {

    // A UPI ID is "name@handle": the name takes letters, digits, ".", "_" and "-", the handle
    // (the payer's bank or app) letters only.
    private static final Pattern VPA = Pattern.compile("[a-zA-Z0-9._-]{2,256}@[a-zA-Z]{2,64}");

    /**
     * False for null; never throws.
     */
    public static boolean isUpiVpaValid(String vpa) {
        return vpa != null && VPA.matcher(vpa).matches();
    }
}
