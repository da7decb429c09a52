/*
 * String keys and values for tagging analytics events: event property names such as order id,
 * channel and card type, the UPI flow kinds, end states and the error fields.
 */
package com.cashfree.pg.ui.hidden.utils;

public class AnalyticsConstants {
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String ORDER_ID = "order_id";
    public static final String PAYMENT_ATTEMPT_STATUS = "payment_attempt_status";
    public static final String CHANNEL = "channel";
    public static final String PLATFORM = "platform";
    public static final String VERIFY_CALLBACK = "verify_callback";
    public static final String ENDED = "ended";
    public static final String CARD_TYPE = "card_type";

    // ways for user to pay
    public static final String PAYMENT_MODE = "payment_mode";

    //upi
    public static final String UPI = "UPI";
    public static final String QR = "QR";
    public static final String COLLECT = "COLLECT";
    public static final String INTENT = "INTENT";

    public static final String FAILED = "failed";
    public static final String CANCELLED = "cancelled";



    //error events
    public static final String ERROR_CODE = "error_code";
    /**
     * Same strings as ERROR_CODE and ERROR_MESSAGE in Constants, so keys from either class are
     * equal.
     */
    public static final String ERROR_MESSAGE = "error_message";
}
