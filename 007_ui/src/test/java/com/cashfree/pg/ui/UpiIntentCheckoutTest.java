/*
 * Tests the UPI-intent checkout the way a host starts it. CFNativePaymentService.doPayment is
 * called from a plain activity, and CFDropSeamlessActivity is built from the intent that activity
 * started. openSeamless creates an order on the backend stub with the given payment methods,
 * registers the shared callback, and waits for an outcome or the UPI app sheet. The tests read the
 * sheet's rows, pick an app, and act out the return from it through the seamless controller's
 * lifecycle. The last test builds UPISeamlessBottomSheetDialog directly to see how it reorders the
 * app list it is given.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.stubs.BackendStub;
import com.cashfree.pg.ui.api.CFNativePaymentService;
import com.cashfree.pg.ui.api.upi.intent.CFIntentTheme;
import com.cashfree.pg.ui.api.upi.intent.CFUPIIntentCheckout;
import com.cashfree.pg.ui.api.upi.intent.CFUPIIntentCheckoutPayment;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.seamless.CFDropSeamlessActivity;
import com.cashfree.pg.ui.hidden.seamless.dialog.UPISeamlessBottomSheetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The UPI-intent checkout, opened as a host opens it, for an order on the backend stand-in. */
public class UpiIntentCheckoutTest extends CheckoutTestBase {
    /**
     * The controller is kept so tests can drive the seamless activity's lifecycle after
     * openSeamless returns.
     */
    private ActivityController<CFDropSeamlessActivity> seamless;

    /** Makes the apps "installed": each opens upi://pay links. */
    static void installUpiApps(String... packagesAndLabels) {
        // Arguments come in package and label pairs, for example ("com.example.upi", "Other UPI");
        // an odd count makes the last read of i + 1 go past the array.
        for (int i = 0; i < packagesAndLabels.length; i += 2) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = packagesAndLabels[i + 1];
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packagesAndLabels[i];
            info.activityInfo.name = packagesAndLabels[i] + ".Pay";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = packagesAndLabels[i];
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), info);
        }
    }

    /**
     * hostOrder is the host's preferred app order; with none given, the checkout gets an empty
     * list.
     */
    private CFDropSeamlessActivity openSeamless(String methods, CFUPIIntentCheckout.CFUPIApps... hostOrder) throws Exception {
        // A new stub and a new order are made on each call, so every test starts from a fresh
        // ACTIVE order.
        stub = BackendStub.start();
        // An amount of "3500" later shows in the info card as ₹3500.00.
        order = stub.createOrder(new JSONObject().put("order_amount", "3500").put("payment_methods", methods));
        CFNativePaymentService.initialize(RuntimeEnvironment.getApplication());
        CFNativePaymentService.getInstance().setCallback(callback);
        CFSession session = new CFSession.CFSessionBuilder().setEnvironment(CFSession.Environment.SANDBOX)
                .setPaymentSessionID(order.paymentSessionId).setOrderId(order.orderId).build();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CFNativePaymentService.getInstance().doPayment(host, new CFUPIIntentCheckoutPayment.CFUPIIntentPaymentBuilder()
                .setSession(session)
                .setCfUPIIntentCheckout(new CFUPIIntentCheckout.CFUPIIntentBuilder().setOrder(List.of(hostOrder)).build())
                .build());
        // The seamless activity is built from the intent that doPayment started on the host.
        seamless = Robolectric.buildActivity(CFDropSeamlessActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Either condition ends the wait, because an order without UPI produces a result and no
        // sheet.
        await(() -> !results.isEmpty() || ShadowDialog.getLatestDialog() instanceof UPISeamlessBottomSheetDialog);
        return seamless.get();
    }

    /**
     * A row without an app_name view is recorded as "logo", so the list shows where the logo row
     * sits among the app rows.
     */
    private static List<String> rows(Dialog sheet) {
        RecyclerView list = sheet.findViewById(R.id.upi_rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.app_name);
            names.add(name == null ? "logo" : name.getText().toString());
        }
        return names;
    }

    /**
     * Rows without an app_name view are skipped rather than failing the lookup.
     */
    private static View row(Dialog sheet, String name) {
        RecyclerView list = sheet.findViewById(R.id.upi_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.app_name);
            if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void picksAnInstalledAppPaysThroughItAndTheHostGetsTheResult() throws Exception {
        installUpiApps("com.phonepe.app", "PhonePe", "com.example.upi", "Other UPI", "in.org.npci.upiapp", "BHIM",
                "com.google.android.apps.nbu.paisa.user", "GPay", "com.dreamplug.androidapp", "CRED", "net.one97.paytm", "Paytm");
        // The host lists one app, which the expected order puts first.
        CFDropSeamlessActivity activity = openSeamless("upi", CFUPIIntentCheckout.CFUPIApps.CRED);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The host's order first, then the other known apps in their order; apps nobody lists come last.
        assertEquals(List.of("CRED", "PhonePe", "GPay", "Paytm", "BHIM", "More UPI apps", "logo"), rows(sheet));
        // Clicking "More UPI apps" replaces that row with the installed app that had no place in
        // the known list.
        row(sheet, "More UPI apps").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("CRED", "PhonePe", "GPay", "Paytm", "BHIM", "Other UPI", "logo"), rows(sheet));

        // The info button reveals a card with the merchant name, the order ID and the amount with
        // two decimals.
        sheet.findViewById(R.id.btn_info).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(sheet.findViewById(R.id.cardView).isShown());
        assertEquals("Stand-in Store", ((TextView) sheet.findViewById(R.id.tv_mid)).getText().toString());
        assertEquals(order.orderId, ((TextView) sheet.findViewById(R.id.tv_order_id)).getText().toString());
        assertEquals("₹3500.00", ((TextView) sheet.findViewById(R.id.tv_amount)).getText().toString());
        save(sheet.getWindow().getDecorView(), "upi-intent-checkout.png");

        row(sheet, "GPay").performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent upiApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.nbu.paisa.user", upiApp.getPackage());
        assertTrue(upiApp.getDataString().startsWith("upi://pay"));
        assertTrue(!sheet.isShowing() && results.isEmpty());

        // Back from the UPI app: the order status is read and reaches the host.
        seamless.pause().stop().restart().resume();
        await(() -> !results.isEmpty());
        assertEquals(List.of("verify " + order.orderId), results);
        // The stub's own order record shows PAID, not just the outcome the host received.
        assertEquals("PAID", stub.order(order.orderId).status);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReturnWithoutPayingShowsThePickerAgainAndClosingItCancels() throws Exception {
        installUpiApps("com.phonepe.app", "PhonePe");
        CFDropSeamlessActivity activity = openSeamless("upi");
        Dialog sheet = ShadowDialog.getLatestDialog();
        row(sheet, "PhonePe").performClick();
        // The started intent is consumed here, so the next check sees only newer starts.
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        // The user leaves the app without paying (the stand-in marked the order paid on the link).
        stub.order(order.orderId).status = "ACTIVE";
        seamless.pause().stop().restart().resume();
        // The wait is for a different dialog instance, so a fresh picker is shown rather than the
        // old sheet being reused.
        await(() -> ShadowDialog.getLatestDialog() != sheet);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof UPISeamlessBottomSheetDialog && again.isShowing() && results.isEmpty());
        // The loader is hidden again while the picker is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.cf_loader).getVisibility());

        // Back on the picker shows the exit dialog, and Yes gives the cancelled failure.
        again.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure payment has been cancelled."), results);
    }

    @Test
    public void closeOrBackAsksAndConfirmingCancels() throws Exception {
        installUpiApps("com.phonepe.app", "PhonePe");
        // The order also allows netbanking, yet the UPI sheet still opens.
        CFDropSeamlessActivity activity = openSeamless("upi,nb");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's close button asks for confirmation just as back does, and No keeps the sheet
        // open.
        sheet.findViewById(R.id.btn_cancel).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.btn_no).performClick();
        assertTrue(!exit.isShowing() && sheet.isShowing() && results.isEmpty());

        sheet.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure payment has been cancelled."), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaymentBuiltWithoutACheckoutDescribesItself() throws Exception {
        CFSession session = new CFSession.CFSessionBuilder().setEnvironment(CFSession.Environment.SANDBOX)
                .setPaymentSessionID("session_1").setOrderId("order_1").build();
        // getDescription works even though no CFUPIIntentCheckout was set.
        String description = new CFUPIIntentCheckoutPayment.CFUPIIntentPaymentBuilder().setSession(session).build().getDescription();
        assertTrue(description.contains("UPI DETAILS"));
    }

    @Test
    public void anOrderWithoutUpiFails() throws Exception {
        // With UPI missing from the methods, openSeamless returns on the result and no sheet is
        // shown.
        CFDropSeamlessActivity activity = openSeamless("nb,card");
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure UPI is not enabled for this order."), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBlacklistGoesAndThePriorityListLeads() throws Exception {
        CFNativePaymentService.initialize(RuntimeEnvironment.getApplication());
        CFIntentTheme theme = new CFIntentTheme.CFIntentThemeBuilder().build();
        String[] ids = {"com.example.upi", "in.org.npci.upiapp", "com.phonepe.app", "net.one97.paytm", "com.blocked"};
        List<List<String>> orders = new ArrayList<>();
        // The backend's priority list; none (the cf_upi_priority_apps resource); the backend's list under the host's order.
        for (String hostFirst : new String[]{null, null, "in.org.npci.upiapp"}) {
            ArrayList<CFUPIApp> apps = new ArrayList<>();
            for (String id : ids) apps.add(new CFUPIApp(id, "", id));
            // The second pass, when orders.size() is 1, gets an empty priority list; the other
            // passes get one entry.
            List<String> priority = new ArrayList<>(orders.size() == 1 ? List.of() : List.of("net.one97.paytm"));
            // Null clears the host's order for the first two passes; the third pass sets a list
            // with one app.
            CFUIPersistence.getInstance().setUPIList(hostFirst == null ? null : List.of(hostFirst));
            // The dialog is built only for its effect on apps: afterwards the list no longer holds
            // the blocked ID and is reordered in place.
            new UPISeamlessBottomSheetDialog(RuntimeEnvironment.getApplication(), apps, priority, List.of("com.blocked"), null, null, theme, null);
            List<String> order = new ArrayList<>();
            // The order is read back from the same list the constructor was given.
            for (CFUPIApp app : apps) order.add(app.getAppId());
            orders.add(order);
        }
        // The third pass shows the precedence: the host's app first, then the backend's priority
        // app, then the rest in input order, with com.blocked gone from every pass.
        assertEquals(List.of(
                List.of("net.one97.paytm", "com.example.upi", "in.org.npci.upiapp", "com.phonepe.app"),
                List.of("com.phonepe.app", "net.one97.paytm", "in.org.npci.upiapp", "com.example.upi"),
                List.of("in.org.npci.upiapp", "net.one97.paytm", "com.example.upi", "com.phonepe.app")), orders);
    }
}
