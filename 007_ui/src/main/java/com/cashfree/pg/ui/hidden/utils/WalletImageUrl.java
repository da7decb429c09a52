/*
 * Builds wallet logo URLs at the 128 size in the same way as the bank and pay-later enums. Only
 * amazon is mapped; other names go into the URL as given.
 */
package com.cashfree.pg.ui.hidden.utils;

import java.util.Locale;

public enum WalletImageUrl {
    amazon("amazon");
    private final String key;

    private static final String WALLET_FORMATTED_URL = "https://cashfreelogo.cashfree.com/assets_images/pg/wallet/%s%s.png";

    WalletImageUrl(String key) {
        this.key = key;
    }


    public static String getUrlFromKey(String key){
        try {
            // Example: "Amazon" becomes amazon and gives .../wallet/128/amazon.png, while "Some
            // Wallet" has no constant and gives .../128/Some Wallet.png with its space kept.
            String imageKey = valueOf(key.toLowerCase(Locale.ROOT).replaceAll(" ", "_")).key;
            return String.format(WALLET_FORMATTED_URL, ImageConstants.IMAGE_SIZE_128, imageKey);
        } catch (Exception ignored) {
            return String.format(WALLET_FORMATTED_URL, ImageConstants.IMAGE_SIZE_128, key);
        }
    }
}
