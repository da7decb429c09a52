/*
 * Drives the example app from start to finish under Robolectric against the in-process
 * BackendStub, printing each step. Two UPI apps are first registered in the shadow package
 * manager. After each button press, the test builds the checkout activity from the intent the
 * merchant started, pays by net banking and then by UPI intent, and brings the checkout back to
 * the foreground so the result reaches the merchant. Work on other threads is waited for by
 * polling a condition while idling the main looper. Each payment must end with the merchant screen
 * showing "Payment done", and the run ends by listing the stub's recorded /pg/ requests.
 */
package com.cashfree.pg.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.stubs.BackendStub;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;
import com.cashfree.pg.ui.hidden.seamless.CFDropSeamlessActivity;
import com.cashfree.pg.ui.hidden.seamless.dialog.UPISeamlessBottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric against the backend stand-in: the merchant screen opens
 * the drop checkout (printed and saved as target/screenshots/checkout.png) and pays by net banking,
 * then pays with a UPI app. The UPI apps are stand-ins too: package manager entries added here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // start returns the one server for this JVM, so its recorded requests include any made
        // earlier in the same JVM.
        BackendStub stub = BackendStub.start();
        // Each pair is a package name and a label; the picker later shows these labels, BHIM and
        // PhonePe.
        for (String[] app : new String[][]{{"com.phonepe.app", "PhonePe"}, {"in.org.npci.upiapp", "BHIM"}}) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = app[1];
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[0] + ".Pay";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = app[0];
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), info);
        }
        // setup runs onCreate through onResume, so the SDK callback is set before any button is
        // clicked.
        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();

        merchant.checkout.performClick();
        // Robolectric records activities that are started but does not launch them, so the test
        // builds the checkout from the intent the merchant started.
        ActivityController<CashfreeNativeCheckoutActivity> checkout =
                Robolectric.buildActivity(CashfreeNativeCheckoutActivity.class, awaitStarted(merchant)).setup();
        Activity screen = checkout.get();
        // The loader hides once the checkout has loaded, so the sections below are in place before
        // they are read.
        await(() -> screen.findViewById(R.id.cf_loader).getVisibility() == View.GONE);
        ViewGroup sections = screen.findViewById(R.id.llc_content);
        System.out.println("Checkout screen: " + text(sections.getRootView(), R.id.tv_merchant_name) + ", " + text(sections.getRootView(), R.id.tv_amount));
        int[] titles = {R.id.tv_card, R.id.tv_upi, R.id.tv_nb, R.id.tv_wallet, R.id.tv_paylater, R.id.tv_emi};
        // Any section child may hold any of the six title views; only the ones shown are printed.
        for (int i = 0; i < sections.getChildCount(); i++) {
            for (int title : titles) {
                TextView view = sections.getChildAt(i).findViewById(title);
                if (view != null && view.isShown()) System.out.println("  section: " + view.getText());
            }
        }
        save(screen.getWindow().getDecorView(), "checkout.png");
        System.out.println("  screenshot: target/screenshots/checkout.png");

        // The clicks run in order: open the net-banking section, pick the first bank tile, then
        // press the pay button.
        screen.findViewById(R.id.rl_nb_payment_mode).performClick();
        View bank = ((ViewGroup) screen.findViewById(R.id.gl_cf_nb_apps)).getChildAt(0);
        System.out.println("Paying by net banking with " + text(bank, R.id.tv_name));
        bank.findViewById(R.id.cv_app).performClick();
        screen.findViewById(R.id.btn_nb).performClick();
        // The intent the checkout started carries the bank page address as its data.
        System.out.println("  bank page opened: " + awaitStarted(screen).getData());
        // Back from the bank page, the checkout reads the order's status.
        checkout.pause().stop().restart().resume();
        printResult(merchant);

        merchant.upiApp.performClick();
        ActivityController<CFDropSeamlessActivity> intentCheckout =
                Robolectric.buildActivity(CFDropSeamlessActivity.class, awaitStarted(merchant)).setup();
        // The bottom sheet appears only after asynchronous work, so the test waits until it is the
        // latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof UPISeamlessBottomSheetDialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView apps = sheet.findViewById(R.id.upi_rv);
        List<String> names = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are children; a child without an app_name
        // view is skipped.
        for (int i = 0; i < apps.getChildCount(); i++) {
            TextView name = apps.getChildAt(i).findViewById(R.id.app_name);
            if (name != null) names.add(name.getText().toString());
        }
        System.out.println("UPI app picker: " + names + "; paying with " + names.get(0));
        // names.get(0) fails if no row was found, and the click goes to the first row, the same
        // app whose name was printed.
        apps.getChildAt(0).performClick();
        System.out.println("  UPI app opened: " + awaitStarted(intentCheckout.get()).getData());
        intentCheckout.pause().stop().restart().resume();
        printResult(merchant);

        System.out.println("The stand-in received:");
        for (BackendStub.Received request : stub.received("/pg/.*")) System.out.println("  " + request);
    }

    private static void printResult(MerchantActivity merchant) throws InterruptedException {
        // Both callbacks write text starting with "Payment", so the wait ends on success or
        // failure; the assertion after it fails only after the failure has been printed.
        await(() -> merchant.result.getText().toString().startsWith("Payment"));
        System.out.println("  the merchant screen shows: " + merchant.result.getText());
        assertTrue(merchant.result.getText().toString().startsWith("Payment done"));
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // peekNextStartedActivity waits without removing the intent; getNextStartedActivity then
        // removes it, so the next call on the same activity sees a newer start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing under parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, while the stand-in and the SDK work on other threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds: each sleep lets the stub and SDK threads
        // advance, and each idle runs what they posted to the main thread.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle and check make a timeout fail with an assertion instead of going on with
        // the condition unmet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void save(View view, String name) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The white fill goes down first, so transparent parts of the window come out white in the
        // PNG.
        new Canvas(bitmap).drawColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
