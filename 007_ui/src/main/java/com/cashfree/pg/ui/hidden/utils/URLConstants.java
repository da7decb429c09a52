/*
 * API base URLs for sandbox and production, path templates filled with an order or session id, and
 * base URLs with per-method folders for logos.
 */
package com.cashfree.pg.ui.hidden.utils;

public class URLConstants {
    public static final String SANDBOX_URL = "https://sandbox.cashfree.com/pg/";
    public static final String PRODUCTION_URL = "https://api.cashfree.com/pg/";

    /**
     * Example: formatting with order id abc gives orders/abc/config, which is then appended to a
     * base URL.
     */
    public static final String CONFIG_PATH = "orders/%s/config"; //order id
    public static final String RECON_PATH = "view/recon/%s";//session_id

    public static final String IMAGE_URL_V1 = "https://payments.cashfree.com/order/icons/";
    /**
     * The same base the image enums use; followed by NB_URL_PATH and a size, it matches the start
     * of BankImageUrl's format.
     */
    public static final String IMAGE_URL_V2 = "https://cashfreelogo.cashfree.com/assets_images/pg/";

    public static final String NB_URL_PATH = "nb/";
    public static final String WALLET_URL_PATH = "wallet/";
    public static final String PAY_LATER_URL_PATH = "paylater/";
}
