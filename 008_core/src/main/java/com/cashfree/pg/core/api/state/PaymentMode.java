package com.cashfree.pg.core.api.state;

/**
 * The payment method actually used. The names are persisted on the device, so they must not
 * change.
 */
public enum PaymentMode {
    CARD,
    EMI_CARD,
    NET_BANKING,
    WALLET,
    PAY_LATER,
    UPI_INTENT,
    UPI_COLLECT,
    QR_CODE
}
