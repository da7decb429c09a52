/*
 * Runs the native checkout screen: init reads the checkout payment held by NativeCheckoutDAO,
 * keeps its session and requests the config, and the DAO answers through onSuccess or onFailure,
 * which report to INativePaymentCheckoutEvents. When the config offers CARD and saved-card
 * fetching is enabled, the saved cards are fetched and passed to the listener set through
 * addSavedCardListener. The create*Payment methods build payment objects from user input and the
 * stored cfSession, record pay and started analytics events, and pass the payment to the events
 * callback; a builder rejection becomes a failure. cfSession is only set by a successful init, so
 * init must run before any create call, and onClear resets it.
 */
package com.cashfree.pg.ui.hidden.viewModel;

import androidx.annotation.Nullable;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.core.api.emicard.CFEMICard;
import com.cashfree.pg.core.api.emicard.CFEMICardPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.netbanking.CFNetBanking;
import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.api.paylater.CFPayLater;
import com.cashfree.pg.core.api.paylater.CFPayLaterPayment;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.wallet.CFWallet;
import com.cashfree.pg.core.api.wallet.CFWalletPayment;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.dao.PaymentVerificationDAO;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.core.hidden.utils.OrderStatus;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.activity.INativePaymentCheckoutEvents;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.EMIView;
import com.cashfree.pg.ui.hidden.dao.NativeCheckoutDAO;
import com.cashfree.pg.ui.hidden.dao.QuickCheckoutDAO;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Implements both DAO listener interfaces so it can pass itself as the callback for the config and
 * saved-card requests.
 */
public class NativeCheckoutViewModel extends BaseViewModel implements NativeCheckoutDAO.ConfigResponseListener, NativeCheckoutDAO.FetchSavedCardsResponseListener {

    /**
     * Each of the three DAOs is built in the constructor with its own single-thread executor.
     */
    private final NativeCheckoutDAO nativeCheckoutDAO;
    private final QuickCheckoutDAO quickCheckoutDAO;
    private final PaymentVerificationDAO paymentVerificationDAO;
    private final INativePaymentCheckoutEvents nativePaymentCheckoutEvents;
    /**
     * Screen-side receiver for saved-card results. While it is null, results are only logged. It
     * is set to null when saved-card fetching is disabled and in onClear.
     */
    private NativeCheckoutDAO.FetchSavedCardsResponseListener savedCardsListener;
    /**
     * Session taken from the checkout payment in init. Every payment builder below uses it, so it
     * is null before init succeeds and after onClear.
     */
    private CFSession cfSession;

    /**
     * The config DAO and the verification DAO share the same network checks; the quick-checkout
     * DAO gets none.
     */
    public NativeCheckoutViewModel(INativePaymentCheckoutEvents nativePaymentCheckoutEvents, INetworkChecks networkChecks) {
        super();
        this.nativePaymentCheckoutEvents = nativePaymentCheckoutEvents;
        nativeCheckoutDAO = new NativeCheckoutDAO(Executors.newSingleThreadExecutor(), networkChecks);
        quickCheckoutDAO = new QuickCheckoutDAO(Executors.newSingleThreadExecutor());
        paymentVerificationDAO = new PaymentVerificationDAO(Executors.newSingleThreadExecutor(), networkChecks);
    }

    /**
     * Returns getCFNativeCheckoutUIConfiguration only when the checkout payment and its theme are
     * both non-null. Otherwise it builds a default theme from an empty builder. If that build
     * throws, the trace is printed and null is returned, so callers must handle null.
     */
    public CFTheme getTheme() {
        CFDropCheckoutPayment cfDropCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();
        if (cfDropCheckoutPayment != null && cfDropCheckoutPayment.getTheme() != null) {
            return cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration();
        } else {
            CFTheme cfTheme = null;
            try {
                cfTheme = new CFTheme.CFThemeBuilder().build();
            } catch (CFInvalidArgumentException e) {
                e.printStackTrace();
            }
            return cfTheme;
        }
    }

    /**
     * Falls back to "NA" when the checkout payment, its session or the order id is missing.
     * validateOrderId compares against this value, so without a session any server order id other
     * than "NA" counts as a mismatch.
     */
    public String getOrderId() {
        CFDropCheckoutPayment cfDropCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();
        if (cfDropCheckoutPayment != null && cfDropCheckoutPayment.getCfSession() != null && cfDropCheckoutPayment.getCfSession().getOrderId() != null) {
            return cfDropCheckoutPayment.getCfSession().getOrderId();
        } else {
            return "NA";
        }
    }

    /**
     * When no checkout payment exists, it records an initiation-error event and reports failure
     * straight to the screen, and no config request is made. Otherwise the result arrives later in
     * onSuccess or onFailure.
     */
    public void init() {
        CFDropCheckoutPayment cfDropCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();
        if (cfDropCheckoutPayment == null) {
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_initiation_error, new HashMap<String, String>() {{
                put("error_code", "native_checkout_missing");
                put("error_message", "CFNativeCheckoutPayment object is null");
            }});
            nativePaymentCheckoutEvents.onPaymentFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse("CFNativeCheckoutPayment is missing.")));
            return;
        }
        // The session is stored before the request, so it is already set when the config returns
        // and the user picks a mode.
        cfSession = cfDropCheckoutPayment.getCfSession();
        nativeCheckoutDAO.getConfigData(cfDropCheckoutPayment, this);
    }

    /**
     * Replaces any earlier listener; only one receiver is held at a time.
     */
    public void addSavedCardListener(NativeCheckoutDAO.FetchSavedCardsResponseListener savedCardsListener) {
        this.savedCardsListener = savedCardsListener;
    }

    /**
     * The delete uses the current checkout payment, and its result goes to the given listener, not
     * to this view model.
     */
    public void deleteSavedCard(String instrumentID, NativeCheckoutDAO.DeleteSavedCardResponseListener deleteSavedCardResponseListener) {
        nativeCheckoutDAO.deleteSavedCard(nativeCheckoutDAO.getCFNativeCheckoutPayment(), instrumentID, deleteSavedCardResponseListener);
    }

    /**
     * Dropping the listener here means any saved-card result that arrives after clearing is only
     * logged and not forwarded.
     */
    @Override
    public void onClear() {
        super.onClear();
        nativeCheckoutDAO.clear();
        cfSession = null;
        savedCardsListener = null;
    }

    /**
     * The config is forwarded only when the response order id equals getOrderId(); on a mismatch,
     * validateOrderId reports the failure instead. The CARD check is separate, so the saved-card
     * step runs whenever CARD is listed, whatever the order-id outcome.
     */
    @Override
    public void onSuccess(ConfigResponse configResponse, List<CFPaymentModes> cfPaymentModes) {
        if (validateOrderId(configResponse.getOrderDetails().getOrderId())) {
            nativePaymentCheckoutEvents.onFetchPaymentData(configResponse, cfPaymentModes);
        }
        if (cfPaymentModes.contains(CFPaymentModes.CARD)) {
            handleSavedCardFlow(configResponse);
        }
    }

    /**
     * Calls equals on the server id, so that id must be non-null. Example: session "o1" and
     * response "o2" produce an order-id-mismatch failure through onFailure and a return of false.
     */
    private boolean validateOrderId(String orderID) {
        if (!orderID.equals(getOrderId())) {
            onFailure(CFUtil.getResponseFromError(CFUtil.getOrderIDMismatch()));
            return false;
        }
        return true;
    }

    /**
     * Uses the feature flag from the config response. When it is enabled, this object receives the
     * fetch result. When it is disabled, the listener is dropped so the screen gets no saved-card
     * callback.
     */
    private void handleSavedCardFlow(ConfigResponse configResponse) {
        if (configResponse.getFeatureConfig().getCFFeaturesConfig().isFetchSavedCardEnabled()) {
            nativeCheckoutDAO.getSavedCards(nativeCheckoutDAO.getCFNativeCheckoutPayment(), this);
        } else {
            savedCardsListener = null;
        }
    }

    /**
     * Logs the length of the saved-card array before forwarding, so the response and its array
     * must be non-null.
     */
    @Override
    public void onSavedCardsFetchSuccess(SavedCardsResponse savedCardsResponse) {
        CFLoggerService.getInstance().d("Saved Cards list size", String.valueOf(savedCardsResponse.getSavedCards().length));
        if (savedCardsListener != null) {
            savedCardsListener.onSavedCardsFetchSuccess(savedCardsResponse);
        }
    }

    /**
     * Accepts a null error, logs it as "null" and forwards the null unchanged.
     */
    @Override
    public void onSavedCardsFetchFailure(@Nullable CFErrorResponse cfErrorResponse) {
        CFLoggerService.getInstance().e("Saved Cards ", cfErrorResponse != null ? cfErrorResponse.getMessage() : "null");
        if (savedCardsListener != null) {
            savedCardsListener.onSavedCardsFetchFailure(cfErrorResponse);
        }
    }

    /**
     * A null response is treated as a connectivity problem: an analytics event with code
     * "no_internet_connection" is recorded and a generic failure carrying the connectivity message
     * is built. A non-null response is recorded with its own code and message and passed through
     * unchanged. The internal order-mismatch, expiry and builder-error paths report through here
     * too.
     */
    @Override
    public void onFailure(CFErrorResponse cfErrorResponse) {
        if (cfErrorResponse == null) {
            String message = "Please check your internet connection and try again.";
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_initiation_error, new HashMap<String, String>() {{
                put("error_code", "no_internet_connection");
                put("error_message", message);
            }});
            nativePaymentCheckoutEvents.onPaymentFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(message)));
        } else {
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_initiation_error, new HashMap<String, String>() {{
                put("error_code", cfErrorResponse.getCode());
                put("error_message", cfErrorResponse.getMessage());
            }});
            nativePaymentCheckoutEvents.onPaymentFailure(cfErrorResponse);
        }
    }

    /**
     * Reads the session from the DAO's current checkout payment rather than from cfSession. A
     * status reply goes to validOrderStatus; a failed lookup only notifies onOrderStatusFailed.
     */
    public void getOrderStatus() {
        paymentVerificationDAO.getOrderStatus(nativeCheckoutDAO.getCFNativeCheckoutPayment().getCfSession(), new PaymentVerificationDAO.OrderStatusResponseListener() {
            @Override
            public void onOrderStatus(OrderStatus orderStatus) {
                validOrderStatus(orderStatus);
            }

            @Override
            public void onOrderStatusFailure() {
                nativePaymentCheckoutEvents.onOrderStatusFailed();
            }
        });
    }

    /**
     * PAID notifies onOrderStatusPaid, and EXPIRED sends an expired failure through onFailure. Any
     * other status triggers no callback and is the only case that returns true.
     */
    private boolean validOrderStatus(OrderStatus orderStatus) {
        if (orderStatus == OrderStatus.PAID) {
            nativePaymentCheckoutEvents.onOrderStatusPaid();
            return false;
        } else if (orderStatus == OrderStatus.EXPIRED) {
            onFailure(CFUtil.getResponseFromError(CFUtil.getExpiredResponse()));
            return false;
        }
        return true;
    }

    /**
     * QR_CODE builds a QR payment from the session alone. UPI_COLLECT builds a collect request
     * with the id as the UPI ID. Every other mode builds an intent request. Both UPI branches add
     * a "channel" entry to the analytics data.
     */
    public void createUPIPayment(PaymentInitiationData paymentInitiationData) {
        HashMap<String, String> extraData = new HashMap<String, String>() {{
            put("payment_mode", "UPI");
        }};
        // If a builder rejects the input, the exception is logged and reported as a failure; no
        // payment is initiated.
        try {
            if (paymentInitiationData.getPaymentMode() == PaymentMode.QR_CODE) {
                CFQRCodePayment cfqrCodePayment = new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(cfSession).build();
                extraData.put("channel", "QR");
                nativePaymentCheckoutEvents.onInitiatePayment(cfqrCodePayment, paymentInitiationData);
            } else {
                CFUPI cfupi;
                if (paymentInitiationData.getPaymentMode() == PaymentMode.UPI_COLLECT) {
                    cfupi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.COLLECT).setUPIID(paymentInitiationData.getId()).build();
                    extraData.put("channel", "COLLECT");
                } else {
                    // The intent branch uses the id both as the UPI ID and as the analytics
                    // payment_method.
                    cfupi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.INTENT).setUPIID(paymentInitiationData.getId()).build();
                    extraData.put("channel", "INTENT");
                    extraData.put("payment_method", paymentInitiationData.getId());
                }
                // The pay event is recorded before the payment builder runs and the started event
                // after it succeeds, so a rejection leaves only the pay event. The same order is
                // used in each create method below.
                AnalyticsUtil.addEvent(UserEvents.cfevent_payment_pay, extraData);
                CFUPIPayment cfupiPayment = new CFUPIPayment.CFUPIPaymentBuilder().setCfUPI(cfupi).setSession(cfSession).build();
                AnalyticsUtil.addEvent(UserEvents.cfevent_payment_started, extraData);
                nativePaymentCheckoutEvents.onInitiatePayment(cfupiPayment, paymentInitiationData);
            }
        } catch (CFInvalidArgumentException e) {
            CFLoggerService.getInstance().e("createUPIPayment", e.getMessage());
            onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }

    /**
     * The bank code comes from getCode. The analytics method uses getName() + "", so a null name
     * is recorded as the text "null" instead of a null map value.
     */
    public void createNBPayment(PaymentInitiationData paymentInitiationData) {
        HashMap<String, String> extraData = new HashMap<String, String>() {{
            put("payment_mode", PaymentMode.NET_BANKING.name());
            put("payment_method", paymentInitiationData.getName() + "");
        }};
        // Recorded before either builder runs, so it is logged even when the bank code is
        // rejected.
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_pay, extraData);
        try {
            CFNetBanking cfNetBanking = new CFNetBanking.CFNetBankingBuilder().setBankCode(paymentInitiationData.getCode()).build();
            CFNetBankingPayment cfNetBankingPayment = new CFNetBankingPayment.CFNetBankingPaymentBuilder().setCfNetBanking(cfNetBanking).setSession(cfSession).build();
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_started, extraData);
            nativePaymentCheckoutEvents.onInitiatePayment(cfNetBankingPayment, paymentInitiationData);
        } catch (CFInvalidArgumentException e) {
            e.printStackTrace();
            onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }

    /**
     * The id serves as both the wallet provider and the analytics method, and the phone number is
     * passed to the wallet builder.
     */
    public void createWalletPayment(PaymentInitiationData paymentInitiationData) {
        HashMap<String, String> extraData = new HashMap<String, String>() {{
            put("payment_mode", paymentInitiationData.getPaymentMode().name());
            put("payment_method", paymentInitiationData.getId());
        }};
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_pay, extraData);
        try {
            CFWallet cfWallet = new CFWallet.CFWalletBuilder().setProvider(paymentInitiationData.getId()).setPhone(paymentInitiationData.getPhoneNo()).build();
            CFWalletPayment cfWalletPayment = new CFWalletPayment.CFWalletPaymentBuilder().setCfWallet(cfWallet).setSession(cfSession).build();
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_started, extraData);
            nativePaymentCheckoutEvents.onInitiatePayment(cfWalletPayment, paymentInitiationData);
        } catch (CFInvalidArgumentException e) {
            e.printStackTrace();
            onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }

    /**
     * Same shape as the wallet flow: the id is the provider, and the phone number goes to the
     * pay-later builder.
     */
    public void createPayLaterPayment(PaymentInitiationData paymentInitiationData) {
        HashMap<String, String> extraData = new HashMap<String, String>() {{
            put("payment_mode", paymentInitiationData.getPaymentMode().name());
            put("payment_method", paymentInitiationData.getId());
        }};
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_pay, extraData);
        try {
            CFPayLater cfPayLater = new CFPayLater.CFPayLaterBuilder().setProvider(paymentInitiationData.getId()).setPhone(paymentInitiationData.getPhoneNo()).build();
            CFPayLaterPayment cfPayLaterPayment = new CFPayLaterPayment.CFPayLaterPaymentBuilder().setCfPayLater(cfPayLater).setSession(cfSession).build();
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_started, extraData);
            nativePaymentCheckoutEvents.onInitiatePayment(cfPayLaterPayment, paymentInitiationData);
        } catch (CFInvalidArgumentException e) {
            e.printStackTrace();
            onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }

    /**
     * Raw card fields go to the card builder unchanged, and shouldSaveCard is passed as the
     * save-card flag. The screen receives a new PaymentInitiationData that carries only the CARD
     * mode.
     */
    public void createCardPayment(String name, String number, String month, String year, String cvv, boolean shouldSaveCard) {
        HashMap<String, String> extraData = new HashMap<String, String>() {{
            put("payment_mode", PaymentMode.CARD.name());
        }};
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_pay, extraData);
        try {
            CFCard cfCard = new CFCard.CFCardBuilder().setCardHolderName(name).setCardNumber(number).setCardExpiryMonth(month).setCardExpiryYear(year).setCVV(cvv).build();
            CFCardPayment cfCardPayment = new CFCardPayment.CFCardPaymentBuilder().setSession(cfSession).setCard(cfCard).setSaveCardDetail(shouldSaveCard).build();
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_started, extraData);
            nativePaymentCheckoutEvents.onInitiatePayment(cfCardPayment, new PaymentInitiationData(PaymentMode.CARD));
        } catch (CFInvalidArgumentException e) {
            e.printStackTrace();
            onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }


    /**
     * A saved card is identified by its instrument id plus the CVV. No save flag is set, since the
     * card is already stored.
     */
    public void createSavedCardPayment(String instrumentId, String cvv) {
        HashMap<String, String> extraData = new HashMap<String, String>() {{
            put("payment_mode", PaymentMode.CARD.name());
        }};
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_pay, extraData);
        try {
            CFCard cfCard = new CFCard.CFCardBuilder().setInstrumentId(instrumentId).setCVV(cvv).build();
            CFCardPayment cfCardPayment = new CFCardPayment.CFCardPaymentBuilder().setSession(cfSession).setCard(cfCard).build();
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_started, extraData);
            nativePaymentCheckoutEvents.onInitiatePayment(cfCardPayment, new PaymentInitiationData(PaymentMode.CARD));
        } catch (CFInvalidArgumentException e) {
            e.printStackTrace();
            onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }

    /**
     * The analytics method joins bank name and tenure with a hyphen, so tenure 6 gives "<bank>-6".
     * All card fields, the bank and the tenure go to the EMI card builder.
     */
    public void createCardEMIPayment(EMIView.EMIPaymentObject paymentInfo) {
        HashMap<String, String> extraData = new HashMap<String, String>() {{
            put("payment_mode", PaymentMode.EMI_CARD.name());
            put("payment_method", paymentInfo.getBankName() + "-" + paymentInfo.getEmiTenure());
        }};
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_pay, extraData);
        try {
            CFEMICard cfEMICard = new CFEMICard.CFEMICardBuilder().setCardHolderName(paymentInfo.getCardHolderName()).setCardNumber(paymentInfo.getCardNumber()).setCardExpiryMonth(paymentInfo.getCardMM()).setCardExpiryYear(paymentInfo.getCardYY()).setCVV(paymentInfo.getCardCVV()).setBankName(paymentInfo.getBankName()).setEMITenure(paymentInfo.getEmiTenure()).build();
            CFEMICardPayment cfEMICardPayment = new CFEMICardPayment.CFEMICardPaymentBuilder().setSession(cfSession).setCard(cfEMICard).build();
            AnalyticsUtil.addEvent(UserEvents.cfevent_payment_started, extraData);
            nativePaymentCheckoutEvents.onInitiatePayment(cfEMICardPayment, new PaymentInitiationData(PaymentMode.EMI_CARD));
        } catch (CFInvalidArgumentException e) {
            e.printStackTrace();
            onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }

    /**
     * Passes the caller's environment straight through; no session from this view model is used.
     */
    public void sendPaymentDataForQuickCheckout(PaymentInitiationData paymentInitiationData, CFSession.Environment environment) {
        quickCheckoutDAO.sendPaymentDataForQuickCheckout(paymentInitiationData, environment);
    }

    public void getQuickCheckoutData(List<CFPaymentModes> cfPaymentModes, PaymentModes paymentModes, OrderDetails orderDetails, List<CFUPIApp> cfupiApps, QuickCheckoutDAO.QuickCheckoutListener quickCheckoutListener) {
        // The environment is read from the checkout payment held in CFUIPersistence, not from
        // cfSession, so that payment and its session must be present.
        CFSession.Environment environment = CFUIPersistence.getInstance().getCheckoutPayment().getCfSession().getCFEnvironment();
        quickCheckoutDAO.getQuickCheckoutData(cfPaymentModes, paymentModes, orderDetails, cfupiApps, quickCheckoutListener, environment);
    }

    /**
     * Routes UPI_COLLECT and UPI_INTENT to the UPI flow, and net banking, wallet and pay later to
     * their own builders. Any other mode, QR_CODE included, matches no case and does nothing.
     */
    public void createQuickCheckoutPayment(PaymentInitiationData paymentInitiationData) {
        switch (paymentInitiationData.getPaymentMode()) {
            case UPI_COLLECT:
            case UPI_INTENT:
                createUPIPayment(paymentInitiationData);
                break;
            case NET_BANKING:
                createNBPayment(paymentInitiationData);
                break;
            case WALLET:
                createWalletPayment(paymentInitiationData);
                break;
            case PAY_LATER:
                createPayLaterPayment(paymentInitiationData);
                break;
        }
    }
}
