/*
 * Text helper that treats null, empty and whitespace-only strings as empty.
 */
package com.cashfree.pg.base.util;

public final class CFTextUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
