/*
 * Host callbacks fired when a payment section opens or closes, naming its mode.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import com.cashfree.pg.core.api.state.PaymentMode;

public interface PaymentViewEvents {

    void onOpen(PaymentMode paymentMode);

    void onClose(PaymentMode paymentMode);
}
