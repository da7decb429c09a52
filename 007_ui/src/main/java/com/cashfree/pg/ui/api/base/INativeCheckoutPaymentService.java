/*
 * Contract for a checkout service: register a result callback, then start a drop checkout payment
 * from a context, which may throw CFException.
 */
package com.cashfree.pg.ui.api.base;

import android.content.Context;

import androidx.annotation.Nullable;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;

public interface INativeCheckoutPaymentService {
    void setCallback(@Nullable CFCheckoutResponseCallback cfCheckoutResponseCallback);

    void doPayment(Context context, CFDropCheckoutPayment cfDropCheckoutPayment) throws CFException;
}
