/*
 * Drives each payment section of the checkout as a user does, by clicking views and setting text.
 * It then checks the request body the SDK posted to BackendStub's pay endpoint, and the callback
 * after returning from the external page. Net banking, pay later, card and EMI each go from
 * selection to a verified payment. Other tests keep field errors on screen, end the checkout for a
 * card network the order does not take, drop an EMI sheet on recreation, and fill the card from an
 * NFC tap. lastPay and paid read the latest pay request of the current session, so they are called
 * after awaitPage.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.stubs.BackendStub;
import com.cashfree.pg.stubs.StubNfcCard;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;
import com.cashfree.pg.ui.hidden.checkout.dialog.NBAppsBottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

public class PaymentSectionsTest extends CheckoutTestBase {

    @Test
    public void netBankingTilePaysOnReturnFromTheBankPage() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("nb,card", null);
        // The section header is clicked before its tiles and its Pay button are used.
        activity.findViewById(R.id.rl_nb_payment_mode).performClick();
        ViewGroup tiles = activity.findViewById(R.id.gl_cf_nb_apps);
        // The second tile is picked, and its bank code is checked in the posted body below.
        tiles.getChildAt(1).findViewById(R.id.cv_app).performClick();
        activity.findViewById(R.id.btn_nb).performClick();
        Intent page = awaitPage(activity);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page is a sandbox pay URL whose last segment is txn_ followed by word characters.
        assertTrue(page.getDataString().matches("https://sandbox\\.cashfree\\.com/pg/view/pay/txn_\\w+"));
        // Leaving for the bank page is not an outcome; the callback comes only after the user
        // returns.
        assertTrue(results.isEmpty());
        assertEquals(3021, paid().getJSONObject("netbanking").getInt("netbanking_bank_code"));
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);
        // After the verify callback the checkout finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bankSheetSearchNarrowsTheListAndPays() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("nb,card", null);
        activity.findViewById(R.id.rl_nb_payment_mode).performClick();
        // Seven banks: six tiles, the rest behind "show more".
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.gl_cf_nb_apps)).getChildCount());
        activity.findViewById(R.id.tv_show_more_nb).performClick();
        // The latest dialog is the sheet that show more just opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof NBAppsBottomSheetDialog);
        RecyclerView list = sheet.findViewById(R.id.nb_rv);
        // The sheet lists all seven banks, including the six also shown as tiles.
        assertEquals(7, list.getAdapter().getItemCount());
        ((TextView) sheet.findViewById(R.id.tie_nb_bank_name)).setText("KOT");
        // Lets the search take effect before the count is read; "KOT" leaves one bank.
        frame();
        assertEquals(1, list.getAdapter().getItemCount());
        // Row 0 of the narrowed list is the only match.
        assertEquals("Kotak Mahindra Bank", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.nb_app).performClick();
        sheet.findViewById(R.id.btn_pay).performClick();
        // Pay dismisses the sheet before the bank page opens.
        assertFalse(sheet.isShowing());
        assertEquals(Intent.ACTION_VIEW, awaitPage(activity).getAction());
        assertEquals(3032, paid().getJSONObject("netbanking").getInt("netbanking_bank_code"));
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);
    }

    @Test
    public void payLaterKeepsAnIneligiblePhoneOnScreenThenPays() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("paylater,card", null);
        activity.findViewById(R.id.rl_paylater_payment_mode).performClick();
        TextView phone = activity.findViewById(R.id.tie_paylater_phone);
        // The field is prefilled with the order's customer phone.
        assertEquals("9999999999", phone.getText().toString());
        // An option picked, then the section closed and opened again: the pick is gone.
        ((ViewGroup) activity.findViewById(R.id.gl_cf_paylater_apps)).getChildAt(0).findViewById(R.id.cv_app).performClick();
        // Two header clicks close the section and open it again.
        activity.findViewById(R.id.rl_paylater_payment_mode).performClick();
        activity.findViewById(R.id.rl_paylater_payment_mode).performClick();
        // A pasted "+91" number is cut to its 10 digits; with no option picked, Pay stays off.
        phone.setText("+918888888888");
        assertEquals("8888888888", phone.getText().toString());
        assertFalse(activity.findViewById(R.id.btn_paylater).isEnabled());
        ((ViewGroup) activity.findViewById(R.id.gl_cf_paylater_apps)).getChildAt(0).findViewById(R.id.cv_app).performClick();
        activity.findViewById(R.id.btn_paylater).performClick();
        TextInputLayout phoneLayout = activity.findViewById(R.id.til_paylater_phone);
        // Ineligibility is known only after the pay call returns, so the test waits for the error.
        // It shows on the phone field instead of coming as a failure callback.
        await(phoneLayout::isErrorEnabled);
        assertEquals("Phone number given not eligible for payment method", phoneLayout.getError().toString());
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());

        phone.setText("9999999999");
        // Editing the phone clears the error at once, before any new pay attempt.
        assertFalse(phoneLayout.isErrorEnabled());
        activity.findViewById(R.id.btn_paylater).performClick();
        awaitPage(activity);
        // The pick is sent by its provider name in the second pay request, which lastPay returns
        // as the latest one.
        assertEquals("simpl", paid().getJSONObject("paylater").getString("provider"));
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);
    }

    @Test
    public void cardPaysWithSaveCardAfterThreeDSecurePage() throws Exception {
        // A customer of its own, so that the saved card shows in no other test's checkout.
        customerId = "c_" + UUID.randomUUID();
        CashfreeNativeCheckoutActivity activity = open("card,nb", null);
        activity.findViewById(R.id.rl_card_payment_mode).performClick();
        // Expiry "1230" is posted as month "12" and year "30".
        fillCard(activity, "Asha Rao", "4111111111111111", "1230", "123");
        // The number field groups digits by four for display, while the posted number has no
        // spaces.
        assertEquals("4111 1111 1111 1111", ((TextView) activity.findViewById(R.id.tie_card_number)).getText().toString());
        activity.findViewById(R.id.cb_save_card).performClick();
        activity.findViewById(R.id.btn_card).performClick();
        awaitPage(activity);
        JSONObject card = paid().getJSONObject("card");
        assertEquals("4111111111111111", card.getString("card_number"));
        assertEquals("12", card.getString("card_expiry_mm"));
        assertEquals("30", card.getString("card_expiry_yy"));
        // The checkbox sets save_instrument at the top level of the pay body, beside
        // payment_method.
        assertTrue(lastPay().getBoolean("save_instrument"));
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);
    }

    @Test
    public void cardFieldErrorsStayOnScreenAndAnUnsupportedCardEndsTheCheckout() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("card,nb", null);
        activity.findViewById(R.id.rl_card_payment_mode).performClick();
        TextInputLayout number = activity.findViewById(R.id.til_card_number);
        TextInputLayout name = activity.findViewById(R.id.til_card_holder);
        // Sixteen digits the form takes, but not a card number (Luhn).
        fillCard(activity, "Asha Rao", "4111111111111112", "1230", "123");
        activity.findViewById(R.id.btn_card).performClick();
        // The number error appears only after Pay is pressed, not while typing.
        await(number::isErrorEnabled);
        assertEquals("Enter a valid card number.", number.getError().toString());

        ((TextView) activity.findViewById(R.id.tie_card_number)).setText("4111111111111111");
        // Typing a new number clears its error.
        assertFalse(number.isErrorEnabled());
        ((TextView) activity.findViewById(R.id.tie_card_holder)).setText("Asha R4o");
        // This time the number is valid and the holder's name contains a digit, so the name field
        // gets the error.
        activity.findViewById(R.id.btn_card).performClick();
        await(name::isErrorEnabled);
        assertEquals("Enter valid card holder's name.", name.getError().toString());
        // Field errors neither call back nor finish the checkout.
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());

        // A Diners Club card: the order does not take the network, which is no field error.
        ((TextView) activity.findViewById(R.id.tie_card_holder)).setText("Asha Rao");
        ((TextView) activity.findViewById(R.id.tie_card_number)).setText("30569309025904");
        activity.findViewById(R.id.btn_card).performClick();
        await(() -> !results.isEmpty());
        // The failure message carries the order id.
        assertEquals(List.of("failure card not supported for order " + order.orderId), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emiPaysWithBankPlanAndCard() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("emi,card", null);
        activity.findViewById(R.id.rl_emi_payment_mode).performClick();
        // The EMI sheet is a fragment dialog, so it is found by tag once a frame has run.
        frame();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EmiInfoBottomSheetDialog");
        RecyclerView banks = sheet.getDialog().findViewById(R.id.emi_supported_bank_rv);
        // Three banks offer EMI for this order.
        assertEquals(3, banks.getAdapter().getItemCount());
        // Other banks are open first; opening this one closes them and keeps this one's plans.
        banks.getChildAt(2).findViewById(R.id.rl_emi_bank_info).performClick();
        frame();
        banks.getChildAt(1).findViewById(R.id.rl_emi_bank_info).performClick();
        frame();
        banks.getChildAt(0).findViewById(R.id.rl_emi_bank_info).performClick();
        frame();
        // Row 0 is the bank opened last, the only one left open.
        RecyclerView plans = banks.getChildAt(0).findViewById(R.id.emi_detail_rv);
        // Four plans; row 1 is the six-month plan.
        assertEquals(4, plans.getAdapter().getItemCount());
        assertEquals("6", ((TextView) plans.getChildAt(1).findViewById(R.id.emi_month_tv)).getText().toString());
        plans.getChildAt(0).findViewById(R.id.emi_selected_rb).performClick();
        frame();
        // The plan adds the card form, whose Pay shows the plan's total.
        View cardRow = plans.getChildAt(4);
        fillCard(cardRow, "Asha Rao", "5555555555554444", "1230", "123");
        // The user changes the plan after filling the card: Pay shows and sends the new one.
        plans.getChildAt(1).findViewById(R.id.emi_selected_rb).performClick();
        frame();
        TextView pay = cardRow.findViewById(R.id.btn_card);
        assertTrue(pay.isEnabled());
        // The amount follows the six-month plan picked last, not the plan picked before the card
        // was filled.
        assertEquals("Pay ₹3633.90", pay.getText().toString());
        pay.performClick();
        frame();
        // Paying removes the EMI sheet before the bank page opens.
        assertFalse(sheet.isAdded());
        awaitPage(activity);
        JSONObject emi = paid().getJSONObject("emi");
        assertEquals("hdfc", emi.getString("emi_bank"));
        // The tenure sent is the plan picked last, six months.
        assertEquals(6, emi.getInt("emi_tenure"));
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);
    }

    @Test
    public void anEmiSheetShowingWhenTheScreenIsRecreatedCloses() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("emi,card", null);
        activity.findViewById(R.id.rl_emi_payment_mode).performClick();
        frame();
        // The state is saved while the sheet shows, as before Android 9, where saving comes before onStop.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        ActivityController<CashfreeNativeCheckoutActivity> recreated =
                Robolectric.buildActivity(CashfreeNativeCheckoutActivity.class, activity.getIntent()).setup(state);
        frame();
        // The sheet is not restored from the state, and dropping it sends no callback.
        assertNull(recreated.get().getSupportFragmentManager().findFragmentByTag("EmiInfoBottomSheetDialog"));
        assertTrue(results.isEmpty());
    }

    @Test
    @Config(shadows = StubNfcCard.CardIsoDep.class)
    public void tappedCardFillsNumberAndExpiry() throws Exception {
        // A phone with NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        CashfreeNativeCheckoutActivity activity = open("card,nb", null);
        activity.findViewById(R.id.rl_card_payment_mode).performClick();
        // The tapped card's tag reaches the running checkout through onNewIntent.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, new StubNfcCard("5555555555554444", "02/28", false).tap()));
        // The number read from the card is grouped by four, and the expiry is kept as MM/YY.
        assertEquals("5555 5555 5555 4444", ((TextView) activity.findViewById(R.id.tie_card_number)).getText().toString());
        assertEquals("02/28", ((TextView) activity.findViewById(R.id.tie_card_date)).getText().toString());
        // The NFC state receiver goes with the screen.
        controller.pause().stop().destroy();
        // No receiver is still registered for adapter state changes after destroy.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        }
    }

    /**
     * Package-private so the EMI test can fill the card form inside a plan row; each field is
     * looked up under the given view.
     */
    static void fillCard(View form, String name, String number, String expiry, String cvv) {
        ((TextView) form.findViewById(R.id.tie_card_holder)).setText(name);
        ((TextView) form.findViewById(R.id.tie_card_number)).setText(number);
        // Typed as a user does: the slash comes after the month.
        TextView date = form.findViewById(R.id.tie_card_date);
        // Setting the month and then appending the year lets the field add the slash, so "1230"
        // becomes "12/30".
        date.setText(expiry.substring(0, 2));
        date.append(expiry.substring(2));
        ((TextView) form.findViewById(R.id.tie_card_cvv)).setText(cvv);
    }

    private static void fillCard(CashfreeNativeCheckoutActivity activity, String name, String number, String expiry, String cvv) {
        // The card section's body holds the form fields.
        fillCard(activity.findViewById(R.id.ll_card_body), name, number, expiry, cvv);
    }

    /** Lets the windows lay out, so that lists bind their rows. */
    static void frame() {
        // Advances the looper clock by 100 ms and runs the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private JSONObject lastPay() {
        // Requests whose path ends in this session's /pay. The last one is the latest attempt,
        // such as the retry after the ineligible phone. There must be at least one, or get(-1)
        // throws.
        List<BackendStub.Received> pays = stub.received(".*/" + order.paymentSessionId + "/pay");
        return pays.get(pays.size() - 1).fields();
    }

    private JSONObject paid() throws Exception {
        // The payment_method object of that request's body.
        return lastPay().getJSONObject("payment_method");
    }
}
