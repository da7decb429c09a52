/*
 * Joins the checkout-response and QR callback interfaces into one abstract type with no members of
 * its own.
 */
package com.cashfree.pg.ui.hidden.seamless.callbacks;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;

public abstract class CFSeamlessCallbacks implements CFCheckoutResponseCallback, CFQRCallback {
}
