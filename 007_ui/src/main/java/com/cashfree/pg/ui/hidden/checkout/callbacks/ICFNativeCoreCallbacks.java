package com.cashfree.pg.ui.hidden.checkout.callbacks;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

/**
 * Implemented by checkout screens to receive the final outcome of a transaction, each time with
 * its order id.
 */
public interface ICFNativeCoreCallbacks {

    /**
     * Transaction is successful. Verify payment inside this callback
     *
     * @param orderID Cashfree Order Id of active transaction
     */
    void onVerifyPayment(String orderID);

    /**
     * Transaction is failed. Inform user about failure
     *
     * @param cfErrorResponse Details of exception in payment failed scenario
     * @param orderID         Cashfree Order Id of active transaction
     */
    void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderID);
}
