/*
 * Adapts the core checkout callback to the onVerifyPayment and onPaymentFailure methods that
 * subclasses implement, and leaves the QR callback methods to the subclass as well.
 */
package com.cashfree.pg.ui.hidden.checkout.callbacks;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

public abstract class CFNativeCoreCallbacks implements ICFNativeCoreCallbacks, CFQRCallback {

    /**
     * Each result forwards to the enclosing instance, so whatever the subclass implements receives
     * the order id unchanged.
     */
    private final CFCheckoutResponseCallback cfCheckoutResponseCallback = new CFCheckoutResponseCallback() {
        @Override
        public void onPaymentVerify(String orderID) {
            CFNativeCoreCallbacks.this.onVerifyPayment(orderID);
        }

        @Override
        public void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderID) {
            CFNativeCoreCallbacks.this.onPaymentFailure(cfErrorResponse, orderID);
        }
    };

    public CFCheckoutResponseCallback getCfCheckoutResponseCallback() {
        return cfCheckoutResponseCallback;
    }
}
