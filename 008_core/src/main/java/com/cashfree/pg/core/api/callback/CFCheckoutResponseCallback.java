package com.cashfree.pg.core.api.callback;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

/**
 * The outcome of one payment. Verify means the payment ended; the merchant checks the order's
 * status. Failure may arrive on any thread.
 */
public interface CFCheckoutResponseCallback {
    void onPaymentVerify(String orderID);

    void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderID);
}
