/*
 * Checks whether Color.parseColor accepts a string, returning false when it throws
 * IllegalArgumentException.
 */
package com.cashfree.pg.base.util;

import android.graphics.Color;

public class ColorValidationUtil {

    public static boolean isValidColor(String string){
        try {
            Color.parseColor(string);
            return true;
        } catch (IllegalArgumentException e){
            return false;
        }
    }
}
