package com.cashfree.pg.core.hidden.utils;

/**
 * The payment mode families a merchant can enable.
 */
public enum CFPaymentModes {
    CARD,
    UPI,
    NB,
    WALLET,
    EMI,
    PAY_LATER,
    PAYPAL
}
