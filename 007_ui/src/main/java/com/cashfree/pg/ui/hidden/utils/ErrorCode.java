/*
 * Named error codes; getCode turns a code string into its constant and falls back to unknown.
 */
package com.cashfree.pg.ui.hidden.utils;

public enum ErrorCode {
    upi_id_invalid,
    phone_ineligible,
    card_not_supported,
    card_holder_name_invalid,
    card_number_invalid,

    //common
    action_cancelled,
    payment_failed_headless,

    unknown;

    /**
     * Matching is exact and case-sensitive, and null, empty or unlisted strings all give unknown.
     */
    public static ErrorCode getCode(String code){
        try {
            return valueOf(code);
        } catch (Exception ignored) {
        }
        return unknown;
    }

}
