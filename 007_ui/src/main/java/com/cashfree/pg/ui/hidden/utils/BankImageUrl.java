/*
 * Builds net-banking logo URLs. A bank name is turned into an enum constant name and mapped to
 * that constant's image key; a name with no constant is put into the URL unchanged.
 */
package com.cashfree.pg.ui.hidden.utils;

import java.util.Locale;

public enum BankImageUrl {
    au_small_finance("aus"),
    au("aus"),
    ubic("ubi"),
    bob("bobr"),
    indus("indusind"),
    standard_chartered("scb");

    private final String key;

    private static final String NB_FORMATTED_URL = "https://cashfreelogo.cashfree.com/assets_images/pg/nb/%s%s.png";

    BankImageUrl(String key) {
        this.key = key;
    }


    public static String getUrlFromKey(String key, String dimension){
        try {
            // Example: "AU Small Finance" becomes au_small_finance, whose key aus gives
            // .../nb/128/aus.png when dimension is "128/".
            String imageKey = valueOf(key.toLowerCase(Locale.ROOT).replaceAll(" ", "_")).key;
            return String.format(NB_FORMATTED_URL, dimension, imageKey);
        } catch (Exception ignored) {
            return String.format(NB_FORMATTED_URL, dimension, key);
        }
    }
}
