/*
 * Exercises the native checkout activity opened on its UPI screen against the backend stub. The
 * tests cover app tiles, the "More" sheet, collect payments by UPI ID, the QR dialog, the
 * back-press exit dialog and the status check that runs when the user returns. Each test opens the
 * checkout through the shared base, clicks views found by id or tag, and idles the main looper so
 * posted work runs. It then compares the outcome strings gathered in results and checks whether
 * the activity is finishing. Fake UPI apps go into the shadow package manager before the checkout
 * opens.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.ui.dialog.PVBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;
import com.cashfree.pg.ui.hidden.checkout.dialog.ExitDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.QRDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.UPIAppsBottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

public class UpiCheckoutTest extends CheckoutTestBase {

    @Test
    public void anAppTileOpensTheAppAndTheReturnVerifies() throws Exception {
        // Tiles are found by tag, and the tag is the app's package name, so each name here is also
        // a lookup key in the grid.
        installUpiApps("com.phonepe.app", "in.org.npci.upiapp");
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        activity.findViewById(R.id.gl_cf_upi_apps).findViewWithTag("in.org.npci.upiapp").performClick();
        // Opening the app produces no outcome yet, so results stays empty until the user comes
        // back to the checkout.
        Intent upi = awaitPage(activity);
        assertEquals("in.org.npci.upiapp", upi.getPackage());
        assertTrue(upi.getDataString(), upi.getDataString().startsWith("upi://pay?pa=standin.store@upi&pn=Stand-in+Store&tr=txn_"));
        assertTrue(results.isEmpty());

        // Coming back triggers exactly one verify entry for the order, and the verify entry also
        // ends the checkout.
        returnToCheckout();
        assertEquals(List.of("verify " + order.orderId), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMoreSheetPaysWithTheChosenApp() throws Exception {
        // Seven apps: five tiles and "More"; the last app is reached only through the sheet.
        installUpiApps("com.phonepe.app", "com.google.android.apps.nbu.paisa.user", "net.one97.paytm",
                "in.org.npci.upiapp", "in.amazon.mShop.android.shopping", "com.atomyes", "com.upi.axispay");
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        View grid = activity.findViewById(R.id.gl_cf_upi_apps);
        assertNull(grid.findViewWithTag("com.upi.axispay"));
        grid.findViewWithTag("More").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UPIAppsBottomSheetDialog sheet = (UPIAppsBottomSheetDialog) ShadowDialog.getLatestDialog();
        View pay = sheet.findViewById(R.id.btn_pay);
        // Pay stays disabled until a row in the sheet is selected.
        assertFalse(pay.isEnabled());

        RecyclerView list = sheet.findViewById(R.id.upi_rv);
        // The sheet lists all seven installed apps, including the five that also have tiles.
        assertEquals(7, list.getAdapter().getItemCount());
        // Only rows that are laid out are RecyclerView children, so the list is scrolled to the
        // last position and the looper idled before row() looks for it.
        list.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idle();
        // The label "axispay" is the last dotted segment of "com.upi.axispay", as installUpiApps
        // derives it.
        row(list, "axispay").findViewById(R.id.upi_app).performClick();
        assertTrue(pay.isEnabled());
        pay.performClick();
        assertFalse(sheet.isShowing());
        assertEquals("com.upi.axispay", awaitPage(activity).getPackage());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aUpiIdIsCheckedThenTheVerificationSheetVerifies() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        // The UPI ID input sits under this header, which is clicked to expand it before the fields
        // are used.
        activity.findViewById(R.id.collect_upi_header).performClick();
        TextView vpa = activity.findViewById(R.id.tie_upi_vpa);
        TextInputLayout vpaLayout = activity.findViewById(R.id.til_upi_vpa);
        View pay = activity.findViewById(R.id.btn_upi);

        // A bad UPI ID keeps the error on screen and sends nothing.
        vpa.setText("buyer@ok1");
        assertFalse(pay.isEnabled());
        // Typing a bad ID only keeps Pay disabled; the error text appears once the Done action is
        // sent.
        vpa.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please enter a valid upi id.", String.valueOf(vpaLayout.getError()));
        // stub.received filters recorded requests by a URL pattern, so an empty list means no pay
        // request was made.
        assertTrue(stub.received(".*/" + order.paymentSessionId + "/pay").isEmpty());

        vpa.setText("buyer@okbank");
        assertFalse(vpaLayout.isErrorEnabled());
        pay.performClick();
        // A valid ID sends the pay request, and the verification sheet then appears.
        await(() -> ShadowDialog.getLatestDialog() instanceof PVBottomSheetDialog);
        // The request body carries the typed UPI ID as the upi_id field.
        assertTrue(stub.received(".*/" + order.paymentSessionId + "/pay").get(0).bodyText().contains("\"upi_id\":\"buyer@okbank\""));
        await(() -> !results.isEmpty());
        assertEquals(List.of("verify " + order.orderId), results);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theQrDialogCountsDownAndVerifiesWhenPaid() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        QRDialog qr = showQr(activity);
        ImageView image = qr.findViewById(R.id.iv_qr);
        // The QR string arrives decoded as a bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        String countdown = ((TextView) qr.findViewById(R.id.tv_time)).getText().toString();
        // The countdown is shown as minutes and seconds, starting at 04 or 05 minutes.
        assertTrue(countdown, countdown.matches("0[45]:[0-5]\\d"));

        // The first poll finds the order paid; the success view shows before the result. Its reveal
        // runs on a render thread, which Robolectric lacks, so the test ends it as the device would.
        View success = qr.findViewById(R.id.cf_crcl_success);
        await(() -> success.getVisibility() == View.VISIBLE);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(success, "mRenderNode"), "endAllAnimators");
        // One second of main-looper time lets the delayed work after the success view run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !results.isEmpty());
        assertEquals(List.of("verify " + order.orderId), results);
        assertFalse(qr.isShowing());
    }

    @Test
    public void cancellingTheQrKeepsTheCheckout() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        QRDialog qr = showQr(activity);
        qr.findViewById(R.id.btn_cancel).performClick();
        assertFalse(qr.isShowing());
        // Two seconds of looper time pass with no outcome, showing that a cancelled QR leaves
        // nothing pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksFirstAndConfirmingCancels() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog && exit.isShowing());
        // Answering No dismisses the dialog and keeps the checkout running.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A second back press shows a new exit dialog; Yes gives the cancelled failure and
        // finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure payment has been cancelled."), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReturnWithTheOrderUnpaidStaysAndAnExpiredOrderFails() throws Exception {
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        // Cycling the controller through pause, stop, restart and resume acts as leaving the app
        // and coming back, which makes the checkout call the recon endpoint.
        controller.pause().stop().restart().resume();
        await(() -> !stub.received(".*/" + order.paymentSessionId + "/recon").isEmpty());
        // Let the answer (ACTIVE) arrive before the order changes.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());

        // The next return's recon answer carries EXPIRED, which ends the checkout with a failure.
        order.status = "EXPIRED";
        returnToCheckout();
        assertEquals(List.of("failure order has expired."), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaymentTheBackendRefusesEndsTheCheckout() throws Exception {
        installUpiApps("com.phonepe.app");
        CashfreeNativeCheckoutActivity activity = open("upi", null);
        // The merchant ends the order while the checkout is open.
        order.status = "TERMINATED";
        activity.findViewById(R.id.gl_cf_upi_apps).findViewWithTag("com.phonepe.app").performClick();
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure order " + order.orderId + " is TERMINATED"), results);
        assertTrue(activity.isFinishing());
        // The refused pay request never opens a UPI app.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Apps that open upi://pay links, as the package manager lists them. */
    private static void installUpiApps(String... packages) {
        for (String name : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Pay";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = name;
            // The label is the text after the last dot, for example "phonepe" from
            // "com.phonepe.app".
            info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), info);
        }
    }

    /**
     * Only attached children are searched, so the wanted row must already be laid out; a missing
     * row fails the test with its name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The QR card must be visible before it is clicked, and the method waits until a QRDialog is
     * the latest dialog.
     */
    private static QRDialog showQr(Activity activity) throws InterruptedException {
        View qrCard = activity.findViewById(R.id.mcv_qr);
        assertTrue(qrCard.isShown());
        qrCard.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof QRDialog);
        return (QRDialog) ShadowDialog.getLatestDialog();
    }
}
