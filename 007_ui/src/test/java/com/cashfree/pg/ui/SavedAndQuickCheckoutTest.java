/*
 * Covers instruments that BackendStub remembers across checkouts. Saved cards are paid with a CVV
 * or deleted from their sheet, and a wallet paid once is offered by quick checkout the next time.
 * customerWithSavedCards creates seed orders for a fresh customer and posts card payments with
 * save_instrument, keeping the last seed session in seedSession. call and instrument then query
 * that session's saved_cards endpoint directly over HttpURLConnection. The checkouts themselves go
 * through CheckoutTestBase.open with the same customerId, so they see what was seeded.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.stubs.BackendStub;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;
import com.cashfree.pg.ui.hidden.checkout.dialog.QuickCheckoutBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.SavedCardDeleteBottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class SavedAndQuickCheckoutTest extends CheckoutTestBase {

    /**
     * call builds its URLs from this, so customerWithSavedCards runs before any call.
     */
    private String seedSession;

    @Test
    public void savedCardPaysWithItsCvv() throws Exception {
        customerWithSavedCards("5555555555554444");
        CashfreeNativeCheckoutActivity activity = open("card,nb", null);
        View row = savedCard(activity, "XXXX XXXX XXXX 4444");
        TextView cvv = row.findViewById(R.id.tie_saved_card_cvv);
        View pay = row.findViewById(R.id.btn_saved_card_pay);
        cvv.setText("12");
        // Two CVV digits leave Pay off; the third enables it.
        assertFalse(pay.isEnabled());
        cvv.setText("123");
        pay.performClick();
        awaitPage(activity);
        List<BackendStub.Received> pays = stub.received(".*/" + order.paymentSessionId + "/pay");
        // The first pay request of this checkout's session.
        JSONObject card = pays.get(0).fields().getJSONObject("payment_method").getJSONObject("card");
        // The saved card is identified by its instrument id and sent with the typed CVV.
        assertEquals(instrument("4444"), card.getString("instrument_id"));
        assertEquals("123", card.getString("card_cvv"));
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);
    }

    @Test
    public void savedCardDeleteSheetRemovesTheCardOrKeepsItWhenTheDeleteFails() throws Exception {
        customerWithSavedCards("5555555555554444", "4111111111111111");
        CashfreeNativeCheckoutActivity activity = open("card,nb", null);
        View mastercard = savedCard(activity, "XXXX XXXX XXXX 4444");
        View visa = savedCard(activity, "XXXX XXXX XXXX 1111");
        // Both rows share a parent, the saved cards section, whose child 0 is not a card row.
        ViewGroup section = (ViewGroup) visa.getParent();

        visa.findViewById(R.id.iv_saved_card_delete).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof SavedCardDeleteBottomSheetDialog);
        assertEquals("XXXX XXXX XXXX 1111", ((TextView) sheet.findViewById(R.id.tv_masked_card_number)).getText().toString());
        sheet.findViewById(R.id.btn_delete_confirm).performClick();
        await(() -> !sheet.isShowing());
        // The section goes from three children to two, so the deleted row is removed.
        assertEquals(2, section.getChildCount());
        // BackendStub now keeps one saved card for the customer.
        assertEquals(1, call("GET", "saved_cards", null).getJSONArray("saved_cards").length());

        // The card is gone from the backend already (deleted elsewhere): the sheet closes, the row stays.
        String id = instrument("4444");
        // The card is deleted through the API first, so the sheet's delete hits a card that is
        // already gone.
        call("DELETE", "saved_cards/" + id, null);
        mastercard.findViewById(R.id.iv_saved_card_delete).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.btn_delete_confirm).performClick();
        await(() -> !second.isShowing());
        // Two DELETE requests reach this card's path: the direct one and the sheet's.
        assertEquals(2, stub.received(".*/saved_cards/" + id).size());
        // The failed delete leaves the row in place.
        assertEquals(2, section.getChildCount());
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void walletPaidAndSavedIsOfferedByQuickCheckoutInTheNextCheckout() throws Exception {
        CashfreeNativeCheckoutActivity first = open("wallet,nb", null);
        first.findViewById(R.id.rl_wallet_payment_mode).performClick();
        View pay = first.findViewById(R.id.btn_wallet);
        // Pay stays disabled until a wallet is picked.
        assertFalse(pay.isEnabled());
        // The customer's phone is filled in; picking a wallet is enough.
        ((ViewGroup) first.findViewById(R.id.gl_cf_wallet_apps)).getChildAt(1).findViewById(R.id.cv_app).performClick();
        assertTrue(pay.isEnabled());
        pay.performClick();
        awaitPage(first);
        // The second tile's provider is sent with the customer's phone.
        assertEquals("{\"provider\":\"paytm\",\"phone\":\"9999999999\"}", lastWallet());
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);

        results.clear();
        open("wallet,nb", null);
        // The next checkout for the same customer shows the quick checkout sheet by itself.
        await(() -> ShadowDialog.getLatestDialog() instanceof QuickCheckoutBottomSheetDialog);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Within the same transaction the sheet shows once, also when the screen is made anew.
        controller.recreate();
        await(() -> ((ViewGroup) controller.get().findViewById(R.id.llc_content)).getChildCount() > 0);
        PaymentSectionsTest.frame();
        // No new dialog was shown after recreation.
        assertSame(shown, ShadowDialog.getLatestDialog());

        // A new doPayment is a new transaction: the sheet shows again.
        CashfreeNativeCheckoutActivity second = open("wallet,nb", null);
        // Waits for a dialog other than the one from the previous transaction.
        await(() -> ShadowDialog.getLatestDialog() != shown);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof QuickCheckoutBottomSheetDialog);
        PaymentSectionsTest.frame();
        RecyclerView methods = sheet.findViewById(R.id.rv_quick_checkout);
        // The one saved method is the wallet paid in the first checkout.
        assertEquals(1, methods.getAdapter().getItemCount());
        View row = methods.getChildAt(0);
        assertEquals("Paytm", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // The phone is masked, leaving its first two and last three digits.
        assertEquals("99XXXXX999", ((TextView) row.findViewById(R.id.tv_payment_no)).getText().toString());
        sheet.findViewById(R.id.btn_pay).performClick();
        // Pay on the sheet closes it and starts the wallet payment directly.
        assertFalse(sheet.isShowing());
        awaitPage(second);
        assertEquals("{\"provider\":\"paytm\",\"phone\":\"9999999999\"}", lastWallet());
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);

        // An order without wallets has nothing to offer.
        open("nb,card", null);
        PaymentSectionsTest.frame();
        // After the looper runs, no new dialog has appeared.
        assertSame(sheet, ShadowDialog.getLatestDialog());
    }

    private String lastWallet() throws Exception {
        List<BackendStub.Received> pays = stub.received(".*/" + order.paymentSessionId + "/pay");
        // The first pay request of the current order's session.
        return pays.get(0).fields().getJSONObject("payment_method").getJSONObject("wallet").toString();
    }

    /** The row of the saved card with this number, once the saved cards came (they go first in the list). */
    private View savedCard(CashfreeNativeCheckoutActivity activity, String number) throws InterruptedException {
        ViewGroup content = activity.findViewById(R.id.llc_content);
        // The heading appears once the saved cards arrive. The rows are the content's first child
        // from index 1 on, and the method returns null if no row shows this masked number.
        await(() -> content.findViewById(R.id.tv_saved_cards) != null);
        ViewGroup section = (ViewGroup) content.getChildAt(0);
        for (int i = 1; i < section.getChildCount(); i++) {
            View row = section.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_saved_card_number)).getText().toString().equals(number)) return row;
        }
        return null;
    }

    /** A new customer who has paid with these cards before and saved them. */
    private void customerWithSavedCards(String... numbers) throws Exception {
        customerId = "c_" + UUID.randomUUID();
        for (String number : numbers) {
            // Each card gets its own order of amount 100 for the same customer. Only the last
            // session stays in seedSession, and call posts to it right after.
            seedSession = BackendStub.start().createOrder(new JSONObject().put("order_amount", "100")
                    .put("customer_id", customerId)).paymentSessionId;
            // save_instrument true asks BackendStub to keep the card for this customer.
            call("POST", "pay", new JSONObject().put("save_instrument", true).put("payment_method", new JSONObject().put("card",
                    new JSONObject().put("card_number", number).put("card_holder_name", "Asha Rao")
                            .put("card_expiry_mm", "12").put("card_expiry_yy", "30").put("card_cvv", "123"))));
        }
    }

    private String instrument(String last4) throws Exception {
        JSONArray cards = call("GET", "saved_cards", null).getJSONArray("saved_cards");
        // Matches on the end of instrument_display and returns null if no card ends with last4.
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("instrument_display").endsWith(last4)) return cards.getJSONObject(i).getString("instrument_id");
        }
        return null;
    }

    /** Calls the stand-in's checkout API for the seed order, as the SDK does. */
    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        // The request goes to the seed session's path. Before customerWithSavedCards sets
        // seedSession, this path would contain "null".
        HttpURLConnection connection = (HttpURLConnection) new URL("https://sandbox.cashfree.com/pg/view/sessions/" + seedSession + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("x-api-version", "2021-05-21");
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above reads the error stream, so a failed call returns its JSON body
        // instead of throwing. Either body must be JSON.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
