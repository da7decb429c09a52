/*
 * Maps each builder validation failure to a fixed lower-case message, and builders throw the
 * exception from getException directly, for example CFPayLaterBuilder throws PROVIDER_MISSING's
 * exception when the provider is empty.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;

/**
 * Builder errors. Each constant yields a fresh exception carrying its message.
 */
public enum CFError {
    /**
     * The payment builders shown check this first, so when both the session and another part are
     * missing, callers see this message.
     */
    SESSION_OBJECT_MISSING("session is missing."),
    PAYMENT_SESSION_ID_MISSING("payment_session_id is missing."),
    ORDER_ID_MISSING("order_id is missing."),
    ENVIRONMENT_MISSING("environment is missing."),
    INVALID_PRIMARY_COLOR("primary text color is invalid."),
    INVALID_SECONDARY_COLOR("secondary text color is invalid."),
    INVALID_BACKGROUND_COLOR("background color is invalid."),
    INVALID_NAVIGATION_BAR_BACKGROUND_COLOR("navigation bar background color is invalid."),
    INVALID_NAVIGATION_BAR_TEXT_COLOR("navigation bar text color is invalid."),
    INVALID_BUTTON_BACKGROUND_COLOR("button background color is invalid."),
    INVALID_BUTTON_TEXT_COLOR("button text color is invalid."),
    CARD_OBJECT_MISSING("card is missing."),
    CARD_NUMBER_MISSING("card number is missing."),
    CARD_HOLDER_NAME_MISSING("card holder name is missing."),
    CARD_EXPIRY_MONTH_MISSING("card expiry month is missing."),
    CARD_EXPIRY_YEAR_MISSING("card expiry year is missing."),
    CARD_CVV_MISSING("card cvv is missing."),
    EMI_BANK_NAME_MISSING("emi bank name is missing."),
    EMI_TENURE_INVALID("emi tenure is invalid."),
    UPI_OBJECT_MISSING("upi is missing."),
    UPI_MODE_MISSING("upi mode is missing."),
    UPI_ID_MISSING("upi id is missing."),
    NET_BANKING_OBJECT_MISSING("net banking is missing."),
    BANK_CODE_INVALID("bank code is invalid."),
    WALLET_OBJECT_MISSING("wallet is missing."),
    PAY_LATER_OBJECT_MISSING("pay later is missing."),
    PROVIDER_MISSING("provider is missing."),
    PHONE_MISSING("phone is missing.");

    private final String message;

    /**
     * The message is the only state an exception receives, so callers catching it can tell these
     * errors apart only by the message text.
     */
    CFError(String message) {
        this.message = message;
    }

    /**
     * A new exception on each call, so its stack trace records the builder call that asked for it
     * rather than where the constant was created.
     */
    public CFInvalidArgumentException getException() {
        return new CFInvalidArgumentException(message);
    }
}
