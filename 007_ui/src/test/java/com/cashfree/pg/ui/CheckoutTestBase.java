/*
 * Base class for the checkout tests. open creates an order on a fresh BackendStub, initializes
 * CFNativePaymentService with the callback field, and calls doPayment from a plain host activity.
 * It then builds CashfreeNativeCheckoutActivity from the intent the host was asked to start. Each
 * callback outcome is appended to results as "verify <order id>" or "failure <message>";
 * subclasses assert on that list and clear it between checkouts. await drives the main looper
 * while background work finishes, and awaitPage and returnToCheckout model leaving for an external
 * page and coming back.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.stubs.BackendStub;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.api.CFNativePaymentService;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
/** Opens the drop checkout as a host app does, for an order created on the backend stand-in. */
public abstract class CheckoutTestBase {
    protected BackendStub stub;
    protected BackendStub.Order order;
    protected final List<String> results = new ArrayList<>();
    protected ActivityController<CashfreeNativeCheckoutActivity> controller;
    /**
     * open reads this when it creates the order, so a test sets it before calling open to get a
     * customer of its own.
     */
    protected String customerId = "c1";
    /**
     * Records each outcome as one string, so tests compare whole lists; a failure entry keeps only
     * the message, not the order id.
     */
    final CFCheckoutResponseCallback callback = new CFCheckoutResponseCallback() {
        @Override
        public void onPaymentVerify(String orderID) {
            results.add("verify " + orderID);
        }

        @Override
        public void onPaymentFailure(CFErrorResponse response, String orderID) {
            results.add("failure " + response.getMessage());
        }
    };

    /**
     * A null sessionOrderId uses the created order's id, and any other value builds a session
     * whose order id does not match. With no hostModes the loop adds nothing to the component
     * builder.
     */
    protected CashfreeNativeCheckoutActivity open(String methods, String sessionOrderId, CFPaymentComponent.CFPaymentModes... hostModes) throws Exception {
        stub = BackendStub.start();
        order = stub.createOrder(new JSONObject().put("order_amount", "3500")
                .put("payment_methods", methods)
                .put("customer_details", new JSONObject().put("customer_id", customerId).put("customer_phone", "9999999999")));
        Application app = RuntimeEnvironment.getApplication();
        CFNativePaymentService.initialize(app);
        // The SDK holds the callback weakly, as a host activity holds it strongly.
        CFNativePaymentService.getInstance().setCallback(callback);
        CFSession session = new CFSession.CFSessionBuilder().setEnvironment(CFSession.Environment.SANDBOX)
                .setPaymentSessionID(order.paymentSessionId)
                .setOrderId(sessionOrderId == null ? order.orderId : sessionOrderId).build();
        CFPaymentComponent.CFPaymentComponentBuilder component = new CFPaymentComponent.CFPaymentComponentBuilder();
        for (CFPaymentComponent.CFPaymentModes mode : hostModes) component.add(mode);
        // A plain Activity that has been set up plays the host; the intent doPayment starts from
        // it is read back afterwards.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CFNativePaymentService.getInstance().doPayment(host,
                new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder().setSession(session).setCFUIPaymentModes(component.build()).build());
        Intent started = shadowOf(host).getNextStartedActivity();
        // setup takes the checkout through create, start and resume with the started intent.
        controller = Robolectric.buildActivity(CashfreeNativeCheckoutActivity.class, started).setup();
        CashfreeNativeCheckoutActivity activity = controller.get();
        // open returns after a callback (an early failure) or once the content container has at
        // least one child.
        await(() -> !results.isEmpty() || ((ViewGroup) activity.findViewById(R.id.llc_content)).getChildCount() > 0);
        return activity;
    }

    /** Waits for the page core opens for a payment (bank, wallet or 3-D Secure) and returns its intent, or null. */
    protected Intent awaitPage(Activity activity) throws InterruptedException {
        // The intent is peeked first and taken only afterwards. If a callback arrives first and no
        // page was started, getNextStartedActivity returns null.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || !results.isEmpty());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The user comes back from the page: the checkout is stopped and started again, and polls the order. */
    protected void returnToCheckout() throws InterruptedException {
        // Restarting after stop is what brings the checkout back; the wait ends at the first
        // callback.
        controller.pause().stop().restart().resume();
        await(() -> !results.isEmpty());
    }

    /** Runs the main looper until the condition holds; work in between comes from other threads. */
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds. A timeout does not fail here, so the
        // assertion that follows reports it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle runs the tasks posted by whatever work made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Needs a laid-out view, because a zero width or height makes createBitmap throw. The file
     * goes under target/screenshots relative to the working directory.
     */
    protected static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
