/*
 * Starts a checkout screen after recording the payment in shared services. initialize sets those
 * services up and creates the singleton, and getInstance returns null until it has run. Both
 * doPayment overloads share this order: clear the last transaction's UI data, start analytics
 * capture, put a drop checkout payment in UI persistence, set a flag on the core payment service,
 * and store a new tracking ID and the order ID. They then store the session ID with an analytics
 * event, push the enabled modes to the core service and start an activity. The drop overload opens
 * the native checkout, and the UPI intent overload opens the seamless screen.
 */
package com.cashfree.pg.ui.api;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.cf_analytics.util.AnalyticsUtil;
import com.cashfree.pg.core.BuildConfig;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.CFPaymentService;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.core.hidden.utils.Constants;
import com.cashfree.pg.image_caching.ImageCachingService;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.api.base.INativeCheckoutPaymentService;
import com.cashfree.pg.ui.api.upi.intent.CFUPIIntentCheckoutPayment;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEventBus;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.seamless.CFDropSeamlessActivity;
import com.cashfree.pg.ui.hidden.utils.ConversionUtils;

import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CFNativePaymentService implements INativeCheckoutPaymentService {

    public final static String TAG = "CFNativePaymentService";

    /**
     * Stays null until initialize runs, and getInstance hands this field back as it is.
     */
    private static CFNativePaymentService INSTANCE = null;

    private CFNativePaymentService() {
    }

    public static synchronized CFNativePaymentService getInstance() {
        return INSTANCE;
    }

    /**
     * The event bus, UI and core persistence, analytics and image cache are set up before the instance exists. Calling
     * this again replaces the instance and creates new executors.
     */
    public static synchronized void initialize(Context context) {
        CFNativeCallbackEventBus.initialize(Executors.newSingleThreadExecutor());
        CFUIPersistence.initialize(context);
        CFPersistence.initialize(context);
        CFAnalyticsService.initialize(context);
        ImageCachingService.initialize(context,
                                       () -> NetworkConnectivityUtil.isNetworkConnected(context),
                                       Executors.newSingleThreadExecutor()
        );

        INSTANCE = new CFNativePaymentService();
    }

    @Override
    public void setCallback(@Nullable CFCheckoutResponseCallback cfCheckoutResponseCallback) {
        // The callback is held by the event bus created in initialize, not by this service, so
        // this call needs initialize to have run.
        CFNativeCallbackEventBus.getInstance().setCfPaymentCallback(cfCheckoutResponseCallback);
    }

    @Override
    public void doPayment(
            @NonNull Context context, @NonNull CFDropCheckoutPayment cfDropCheckoutPayment
    ) {
        // Clearing comes first so UI data left from an earlier transaction is gone before the new
        // payment is stored.
        clearData();
        CFAnalyticsService.getInstance()
                          .startCapturing(cfDropCheckoutPayment.getCfSession()
                                                               .getPaymentSessionID());

        // This has to be stored before setEnableModesFromNative, which reads the enabled modes
        // back from the stored payment.
        CFUIPersistence.getInstance().setCheckoutPayment(cfDropCheckoutPayment);

        CFPaymentService.getInstance().setFromUI(true);

        // Each payment gets a fresh random UUID as its tracking ID, turned into a string by
        // concatenation.
        CFPersistence.getInstance().storePaymentTrackingID(UUID.randomUUID() + "");
        CFPersistence.getInstance().storeOrderId(cfDropCheckoutPayment.getCfSession().getOrderId());

        storePaymentData(cfDropCheckoutPayment.getCfSession(), context);

        setEnableModesFromNative();

        startNativeActivity(context);
    }

    private void setEnableModesFromNative() {

        // The UI-level mode set from the stored payment is converted to the core's mode type and
        // then to one string, which the core payment service takes.
        LinkedHashSet<CFPaymentModes> cfPaymentModes = ConversionUtils.getCFPaymentModes(
                CFUIPersistence.getInstance().getCheckoutPayment().getCfuiPaymentModes().getEnabledPaymentModes());

        String modes = ConversionUtils.getEnableModes(cfPaymentModes);
        CFPaymentService.getInstance().setEnableModes(modes);

    }

    private void storePaymentData(CFSession cfSession, Context context) {
        CFPersistence cfPersistence = CFPersistence.getInstance();
        cfPersistence.storePaymentSessionID(cfSession.getPaymentSessionID());

        // The version code comes from the core module's BuildConfig, which is the one imported
        // here. The request ID is derived from the session ID and the environment name, and the
        // contexts are built with the stored user ID.
        com.cashfree.pg.core.api.utils.AnalyticsUtil.addPaymentEvent(new CFPaymentEvent(cfSession.getCFEnvironment().name(),
                                                         cfSession.getPaymentSessionID(),
                                                         Constants.RELEASE,
                                                         String.valueOf(BuildConfig.VERSION_CODE),
                                                         "android",
                                                         CFUtil.getRequestId(cfSession.getPaymentSessionID(),
                                                                             cfSession.getCFEnvironment()
                                                                                      .name()
                                                         ),
                                                         AnalyticsUtil.prepareContexts(context.getApplicationContext(),
                                                                                       cfPersistence.getUserID()
                                                         ),
                                                         System.currentTimeMillis()
        ));
    }

    public void doPayment(
            @NonNull Context context, @NonNull CFUPIIntentCheckoutPayment cfUPIIntentCheckoutPayment
    ) {
        // Clearing Data
        clearData();
        CFAnalyticsService.getInstance()
                          .startCapturing(cfUPIIntentCheckoutPayment.getCfSession()
                                                                    .getPaymentSessionID());

        // The UPI intent payment is converted to a drop payment, so setEnableModesFromNative can
        // read the modes from UI persistence as it does in the drop flow.
        CFDropCheckoutPayment dropCheckoutPayment = ConversionUtils.getFromUPIIntentCheckout(
                cfUPIIntentCheckoutPayment);

        CFUIPersistence.getInstance().setCheckoutPayment(dropCheckoutPayment);

        // Unlike the drop flow, this sets the seamless flag instead of the from-UI flag.
        CFPaymentService.getInstance().setSeamlessUI(true);

        // Setting Ui Data
        CFUIPersistence.getInstance()
                       .setUPIList(cfUPIIntentCheckoutPayment.getCfUPI().getOrderedList());
        // Storing Data
        CFPaymentService.getInstance()
                        .storePaymentData(context, cfUPIIntentCheckoutPayment);

        CFPersistence.getInstance().storePaymentTrackingID(UUID.randomUUID() + "");
        CFPersistence.getInstance()
                     .storeOrderId(cfUPIIntentCheckoutPayment.getCfSession().getOrderId());

        // This stores the session ID and adds the analytics event as in the drop flow, on top of
        // the core service's own storePaymentData call above.
        storePaymentData(cfUPIIntentCheckoutPayment.getCfSession(), context);
        // Start UPI Seamless Activity
        setEnableModesFromNative();
        startSeamlessActivity(context);
    }

    private void startNativeActivity(Context context) {
        Intent intent = new Intent(context, CashfreeNativeCheckoutActivity.class);
        context.startActivity(intent);
    }

    private void startSeamlessActivity(Context context) {
        Intent intent = new Intent(context, CFDropSeamlessActivity.class);
        // The flag suppresses the window transition when the seamless screen opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Only UI persistence's transactional data is cleared here, and both doPayment overloads call
     * this first.
     */
    public void clearData() {
        CFUIPersistence.getInstance().clearTransactionalData();
    }
}
