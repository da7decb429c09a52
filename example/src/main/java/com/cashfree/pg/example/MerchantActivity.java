package com.cashfree.pg.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFNativePaymentService;
import com.cashfree.pg.ui.api.upi.intent.CFUPIIntentCheckoutPayment;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * A merchant's pay screen: it gets an order from the merchant's own backend, opens the drop
 * checkout or the UPI-intent checkout for it, and shows the result the SDK sends back.
 */
public class MerchantActivity extends Activity implements CFCheckoutResponseCallback {

    /** The merchant backend's order call; on this machine the backend stand-in (stubs/) answers it. */
    static final String ORDERS_URL = "https://sandbox.cashfree.com/pg/orders";

    Button checkout, upiApp;
    TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        checkout = new Button(this);
        checkout.setText("Pay ₹10.00");
        checkout.setOnClickListener(v -> pay(false));
        upiApp = new Button(this);
        upiApp.setText("Pay ₹10.00 with a UPI app");
        upiApp.setOnClickListener(v -> pay(true));
        result = new TextView(this);
        layout.addView(checkout);
        layout.addView(upiApp);
        layout.addView(result);
        setContentView(layout);

        CFNativePaymentService.initialize(getApplicationContext());
        // The SDK keeps the callback weakly: this activity is it.
        CFNativePaymentService.getInstance().setCallback(this);
    }

    private void pay(boolean withUpiApp) {
        result.setText("Creating the order…");
        // Network calls stay off the main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JSONObject order = createOrder("10.00");
                CFSession session = new CFSession.CFSessionBuilder()
                        .setEnvironment(CFSession.Environment.SANDBOX)
                        .setOrderId(order.getString("order_id"))
                        .setPaymentSessionID(order.getString("payment_session_id"))
                        .build();
                runOnUiThread(() -> {
                    try {
                        if (withUpiApp) {
                            CFNativePaymentService.getInstance().doPayment(this,
                                    new CFUPIIntentCheckoutPayment.CFUPIIntentPaymentBuilder().setSession(session).build());
                        } else {
                            CFNativePaymentService.getInstance().doPayment(this,
                                    new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder().setSession(session).build());
                        }
                    } catch (Exception e) {
                        result.setText("Checkout failed: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> result.setText("No order: " + e));
            }
        });
    }

    /**
     * What the merchant's backend does for the app (a real one adds its API keys, which never
     * ship in an app): creates the order and returns its id and payment session id.
     */
    static JSONObject createOrder(String amount) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORDERS_URL).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject().put("order_amount", amount).put("order_currency", "INR")
                .put("customer_details", new JSONObject().put("customer_id", "customer_1")
                        .put("customer_phone", "9999999999"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Override
    public void onPaymentVerify(String orderID) {
        // The payment still has to be confirmed by the merchant's backend (order status) before
        // the goods are released.
        runOnUiThread(() -> result.setText("Payment done for " + orderID + ": verify it on the backend"));
    }

    @Override
    public void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderID) {
        runOnUiThread(() -> result.setText("Payment failed for " + orderID + ": " + cfErrorResponse.getMessage()));
    }
}
