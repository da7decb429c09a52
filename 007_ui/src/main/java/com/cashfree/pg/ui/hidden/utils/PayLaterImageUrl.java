/*
 * Builds pay-later logo URLs at the 128 size. The provider name is lower-cased and its spaces
 * become underscores to find a constant, and that constant's key names the image. A name with no
 * constant is used unchanged.
 */
package com.cashfree.pg.ui.hidden.utils;

import java.util.Locale;

public enum PayLaterImageUrl {
    /**
     * flexipay and hdfc_paylater share the key hdfc, so both names give the same logo.
     */
    flexipay("hdfc"),
    hdfc_paylater("hdfc"),
    kotak_paylater("kotak"),
    freecharge_paylater("freecharge"),
    zestmoney("zestmoneypaylater");

    private final String key;

    private static final String PAY_LATER_FORMATTED_URL = "https://cashfreelogo.cashfree.com/assets_images/pg/paylater/%s%s.png";

    PayLaterImageUrl(String key) {
        this.key = key;
    }


    public static String getUrlFromKey(String key){
        try {
            // Example: "Kotak Paylater" becomes kotak_paylater, which gives
            // .../paylater/128/kotak.png.
            String imageKey = valueOf(key.toLowerCase(Locale.ROOT).replaceAll(" ", "_")).key;
            return String.format(PAY_LATER_FORMATTED_URL, ImageConstants.IMAGE_SIZE_128, imageKey);
        } catch (Exception ignored) {
            return String.format(PAY_LATER_FORMATTED_URL, ImageConstants.IMAGE_SIZE_128, key);
        }
    }
}
