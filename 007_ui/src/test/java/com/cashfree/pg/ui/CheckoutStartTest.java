/*
 * Starts the drop checkout through CheckoutTestBase.open and checks what the screen shows first:
 * the merchant name, the order's "3500" shown as an amount, and a visible section for each mode
 * the order offers. It also checks two early failures. In one, the session's order id differs from
 * the order. In the other, the host's mode list leaves no mode the order offers. Each reports its
 * message to the host callback and finishes the activity.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;

import org.junit.Test;

import java.util.List;

public class CheckoutStartTest extends CheckoutTestBase {

    @Test
    public void opensWithMerchantAmountAndSections() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("upi,nb,card,wallet,paylater,emi", null);
        save(activity.getWindow().getDecorView(), "drop-checkout.png");
        // No callback has come yet, so the checkout opened instead of failing early.
        assertTrue(results.isEmpty());
        assertEquals("Paying Stand-in Store", ((TextView) activity.findViewById(R.id.tv_merchant_name)).getText().toString());
        // The order amount "3500" is shown with the rupee sign and two decimals.
        assertEquals("₹3500.00", ((TextView) activity.findViewById(R.id.tv_amount)).getText().toString());
        for (int section : new int[]{R.id.tv_card, R.id.tv_upi, R.id.tv_nb, R.id.tv_wallet, R.id.tv_paylater, R.id.tv_emi}) {
            assertTrue(activity.findViewById(section).isShown());
        }
    }

    @Test
    public void anOrderMismatchOrNoUsableModeFailsToTheHost() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("upi", "order_other");
        // The failure comes back asynchronously, so the test waits for the first callback before
        // reading results.
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure order_id in the session does not match the order."), results);
        assertTrue(activity.isFinishing());

        // results is shared by both checkouts in this test, so it is emptied before the second
        // case.
        results.clear();
        // The host enables net banking alone, which the order does not offer.
        open("upi", null, CFPaymentComponent.CFPaymentModes.NB);
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure no payment_modes are available as per configuration."), results);
    }
}
