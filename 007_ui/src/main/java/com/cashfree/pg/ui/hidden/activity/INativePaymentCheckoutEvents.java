/*
 * Callbacks a native checkout screen handles: fetched payment config with its filtered payment
 * modes, a payment to initiate with its data, an order reported paid or failed, and a payment
 * failure with its error.
 */
package com.cashfree.pg.ui.hidden.activity;

import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;

import java.util.List;

public interface INativePaymentCheckoutEvents {
    void onFetchPaymentData(ConfigResponse response, List<CFPaymentModes> filteredPaymentMethodList);

    void onInitiatePayment(CFPayment cfPayment, PaymentInitiationData paymentData);

    void onOrderStatusPaid();

    void onOrderStatusFailed();

    void onPaymentFailure(CFErrorResponse cfErrorResponse);
}
