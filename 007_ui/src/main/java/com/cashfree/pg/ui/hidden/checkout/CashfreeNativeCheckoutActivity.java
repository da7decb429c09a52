/*
 * Runs the native checkout screen. onCreate registers the core SDK callbacks, builds a
 * NativeCheckoutViewModel and shows a loader; the fetched configuration then comes back through
 * onFetchPaymentData, which builds one payment view per available mode, an optional quick-checkout
 * sheet and NFC card reading for the card view. Pay clicks from views and dialogs go to the view
 * model, and onInitiatePayment hands a built CFPayment to CFCorePaymentGatewayService. Outcomes
 * come back through cfNativeCoreCallbacks, the order-status and verification callbacks, and end in
 * sendVerify or sendError, which finish the activity and publish at most one result event, guarded
 * by isResponseSent.
 */
package com.cashfree.pg.ui.hidden.checkout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.CFCorePaymentGatewayService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.card.vault.DeleteSavedCardResponse;
import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.ui.dialog.PVBottomSheetDialog;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.api.utils.CFUPIUtil;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.core.hidden.network.response.models.config.EmiOption;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.core.hidden.nfc.NfcCardReader;
import com.cashfree.pg.core.hidden.nfc.NfcCardResponse;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.activity.INativePaymentCheckoutEvents;
import com.cashfree.pg.ui.hidden.activity.base.BaseActivity;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEventBus;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEvents;
import com.cashfree.pg.ui.hidden.checkout.callbacks.CFNativeCoreCallbacks;
import com.cashfree.pg.ui.hidden.checkout.dialog.EmiInfoBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.ExitDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.NBAppsBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.QRDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.QuickCheckoutBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.SavedCardDeleteBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.UPIAppsBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.subview.ToolbarView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.CardView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.EMIView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.NetBankingView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.PayLaterView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.PaymentView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.UPIView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.WalletView;
import com.cashfree.pg.ui.hidden.checkout.subview.savedcards.SavedCardView;
import com.cashfree.pg.ui.hidden.dao.NativeCheckoutDAO;
import com.cashfree.pg.ui.hidden.dao.QuickCheckoutDAO;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.utils.ErrorCode;
import com.cashfree.pg.ui.hidden.viewModel.BaseViewModel;
import com.cashfree.pg.ui.hidden.viewModel.NativeCheckoutViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is the listener for every subview, dialog and DAO it creates, so each click and
 * async result comes back to a method of this one object and can reach the shared view fields.
 */
public class CashfreeNativeCheckoutActivity extends BaseActivity
        implements INativePaymentCheckoutEvents,
        UPIView.UPIViewEvents,
        NetBankingView.NBViewEvents,
        PVBottomSheetDialog.PaymentVerificationListener,
        WalletView.WalletViewEvents,
        PayLaterView.PayLaterViewEvents,
        CardView.CardViewEvents,
        QuickCheckoutDAO.QuickCheckoutListener,
        QuickCheckoutBottomSheetDialog.QuickCheckoutListener,
        EMIView.EMIViewEvents,
        NativeCheckoutDAO.FetchSavedCardsResponseListener,
        SavedCardView.SavedCardViewEvents {

    private static final String TAG = CashfreeNativeCheckoutActivity.class.getSimpleName();

    /**
     * Same action string as the platform NFC adapter state broadcast; loadViews builds the
     * receiver's IntentFilter from it.
     */
    public static final String ANDROID_NFC_ACTION_ADAPTER_STATE_CHANGED =
            "android.nfc.action.ADAPTER_STATE_CHANGED";

    /**
     * Assigned in onCreate after super.onCreate and returned by getViewModel; every payment click
     * is handed to it.
     */
    private NativeCheckoutViewModel nativeCheckoutViewModel;

    /**
     * Container that every payment view and the saved card view is built into, in the order they
     * are created.
     */
    private LinearLayoutCompat llContentScrolling;

    private ToolbarView toolbarView;
    /**
     * Each payment view stays null until addView creates it, and null means that mode is not on
     * screen; the error, NFC and open/close handlers all check for null before use.
     */
    private UPIView upiView;
    private NetBankingView netBankingView;
    private WalletView walletView;
    private PayLaterView payLaterView;
    private CardView cardView;
    private EMIView emiView;
    private SavedCardView savedCardView;

    /**
     * Full-screen overlay that covers the content while config is loading or a payment is in
     * progress.
     */
    private CoordinatorLayout loader;

    /**
     * Read once from the view model in onCreate and passed to every view and dialog so they share
     * the same colours.
     */
    private CFTheme cfTheme;

    /**
     * Dialog references are kept so that each show method can first dismiss the previous instance
     * and so that onStop and onDestroy can dismiss whatever is still open.
     */
    private UPIAppsBottomSheetDialog upiAppsDialog;
    private NBAppsBottomSheetDialog nbAppsDialog;
    private EmiInfoBottomSheetDialog emiInfoDialog;
    private QuickCheckoutBottomSheetDialog quickCheckoutDialog;
    private AlertDialog exitDialog;
    private QRDialog qrDialog;
    private SavedCardDeleteBottomSheetDialog savedCardDeleteDialog;

    /**
     * Set by sendVerify and sendError before publishing, so at most one onVerify or onFailure
     * event leaves this activity, even when several callbacks arrive.
     */
    private boolean isResponseSent = false;
    /**
     * Defaults to true and is overwritten from a boolean resource in onCreate; it gates both
     * fetching quick-checkout data and sending payment data after verification.
     */
    private boolean quickCheckoutEnabled = true;
    /**
     * True only between onCreate and the first onStart, which lets onStart tell the first start
     * apart from a return to the foreground.
     */
    private boolean isCreated;

    /**
     * Last payment attempt, read by the analytics in handleError and sendVerify; onCreate loads it
     * from persistence and onInitiatePayment replaces it.
     */
    private PaymentInitiationData paymentInitiationData;

    @Override
    protected BaseViewModel getViewModel() {
        return nativeCheckoutViewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records one checkout_open event each time the activity is created, including after
        // recreation.
        AnalyticsUtil.addEvent(
                UserEvents.cfevent_checkout_open,
                new HashMap<String, String>() {
                    {
                        put("platform", "android");
                    }
                });

        // Loads the persisted attempt so handleError and sendVerify have payment data to read even
        // before this instance starts a payment.
        paymentInitiationData = CFPersistence.getInstance().getPaymentInitiationData();

        // cfNativeCoreCallbacks is a field initializer, so it already exists here; the core
        // service gets the checkout and QR callbacks before any payment can start.
        CFCorePaymentGatewayService.getInstance()
                .setCheckoutCallback(cfNativeCoreCallbacks.getCfCheckoutResponseCallback());
        CFCorePaymentGatewayService.getInstance().setQRCallback(cfNativeCoreCallbacks);

        // If the resource lookup throws, the error is logged and quick checkout stays enabled by
        // its default.
        try {
            quickCheckoutEnabled = getResources().getBoolean(R.bool.cf_quick_checkout_enabled);
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }
        isCreated = true;
        isResponseSent = false;
        setContentView(R.layout.activity_cashfree_native_checkout);

        // The lambda is only a supplier: the view model calls it whenever it needs the current
        // connectivity state, using the application context.
        nativeCheckoutViewModel =
                new NativeCheckoutViewModel(
                        this,
                        () -> {
                            return NetworkConnectivityUtil.isNetworkConnected(
                                    getApplicationContext());
                        });

        // The theme has to be read before setTheme and before any view is built, because all of
        // them read cfTheme.
        cfTheme = nativeCheckoutViewModel.getTheme();
        loader = findViewById(R.id.cf_loader);
        setTheme();
        llContentScrolling = findViewById(R.id.llc_content);

        // The toolbar starts open; onOpenMode closes it when a payment mode opens and onClose
        // reopens it once no checked mode is open.
        toolbarView = new ToolbarView(findViewById(R.id.cf_cl_root), cfTheme);

        toolbarView.open();
        // Installing the toolbar as the action bar makes its up arrow send android.R.id.home to
        // onOptionsItemSelected.
        setSupportActionBar(toolbarView.getMaterialToolbar());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // The loader stays up until the toolbar finishes setMerchantInfo in loadViews, which calls
        // hideLoader, or until an error path hides it.
        showLoader();

        // init starts the config fetch whose result arrives in onFetchPaymentData; the saved card
        // listener routes a successful fetch to onSavedCardsFetchSuccess.
        nativeCheckoutViewModel.init();
        nativeCheckoutViewModel.addSavedCardListener(this);
    }

    /**
     * Callbacks the core payment service invokes. Failure and QR results are posted to the UI
     * thread because they touch views; verification goes straight to sendVerify, which posts its
     * own event to the UI thread.
     */
    public final CFNativeCoreCallbacks cfNativeCoreCallbacks =
            new CFNativeCoreCallbacks() {
                @Override
                public void onVerifyPayment(String cfOrderID) {
                    sendVerify(cfOrderID);
                }

                @Override
                public void onPaymentFailure(CFErrorResponse cfErrorResponse, String cfOrderID) {

                    // Hides the loader first so the error state is visible, then lets handleError
                    // decide whether the checkout stays open.
                    ThreadUtil.runOnUIThread(
                            () -> {
                                hideLoader();
                                handleError(cfErrorResponse);
                            });
                }

                // Shows the fetched QR string in a dialog; showQRCodeDialog dismisses any earlier
                // QR dialog first.
                public void onQRFetched(String qr) {

                    ThreadUtil.runOnUIThread(
                            () -> {
                                hideLoader();
                                showQRCodeDialog(qr);
                            });
                }
            };

    /**
     * Maps the error code to an ErrorCode. Input errors (card number, holder name, UPI ID, phone)
     * mark the field in their view, log analytics and keep the checkout open for a retry.
     * Cancelled and headless-failure codes only log a cancelled attempt. Any other code logs a
     * failed attempt and ends the checkout through sendError.
     */
    private void handleError(CFErrorResponse cfErrorResponse) {
        ErrorCode errorCode = ErrorCode.getCode(cfErrorResponse.getCode());

        switch (errorCode) {
            case card_number_invalid:
                // The card view may not exist when the error comes from another entry point such
                // as quick checkout or a saved card, so the field is marked only when present.
                if (cardView != null) {
                    cardView.setCardNumberError();
                }
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_processing_error,
                        new HashMap<String, String>() {
                            {
                                put("payment_mode", PaymentMode.CARD.name());
                                put("error_code", cfErrorResponse.getCode());
                                put("error_message", cfErrorResponse.getMessage());
                            }
                        });
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_ended,
                        new HashMap<String, String>() {
                            {
                                put(
                                        "payment_mode",
                                        paymentInitiationData.getPaymentMode().name());
                                // payment_method is added only for a non-empty name, so the event
                                // never carries a blank method.
                                if (paymentInitiationData.getName() != null
                                        && !paymentInitiationData.getName().isEmpty()) {
                                    put("payment_method", paymentInitiationData.getName());
                                }
                                put("payment_attempt_status", "cancelled");
                            }
                        });
                // Clears the stored transaction ID so that the next attempt on this screen is not
                // tied to the failed one.
                CFPersistence.getInstance().clearTxnID();
                break;
            case card_holder_name_invalid:
                if (cardView != null) {
                    cardView.setCardHolderInvalid();
                }
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_processing_error,
                        new HashMap<String, String>() {
                            {
                                put("payment_mode", PaymentMode.CARD.name());
                                put("error_code", cfErrorResponse.getCode());
                                put("error_message", cfErrorResponse.getMessage());
                            }
                        });
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_ended,
                        new HashMap<String, String>() {
                            {
                                put(
                                        "payment_mode",
                                        paymentInitiationData.getPaymentMode().name());
                                if (paymentInitiationData.getName() != null
                                        && !paymentInitiationData.getName().isEmpty()) {
                                    put("payment_method", paymentInitiationData.getName());
                                }
                                put("payment_attempt_status", "cancelled");
                            }
                        });
                CFPersistence.getInstance().clearTxnID();
                break;
            case upi_id_invalid:
                if (upiView != null) {
                    upiView.setUpiIdInvalid();
                }
                // For UPI ID errors the channel is the initiation data's ID and the method is
                // always COLLECT.
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_processing_error,
                        new HashMap<String, String>() {
                            {
                                put("payment_mode", "UPI");
                                put("channel", paymentInitiationData.getId());
                                put("payment_method", "COLLECT");
                                put("error_code", cfErrorResponse.getCode());
                                put("error_message", cfErrorResponse.getMessage());
                            }
                        });
                // Unlike the other input errors, this case does not clear the stored transaction
                // ID.
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_ended,
                        new HashMap<String, String>() {
                            {
                                put("payment_mode", "UPI");
                                put("channel", "UPI");
                                put("payment_attempt_status", "cancelled");
                            }
                        });
                break;
            case phone_ineligible:
                if (payLaterView != null) {
                    payLaterView.showPhoneIneligible();
                }
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_processing_error,
                        new HashMap<String, String>() {
                            {
                                put(
                                        "payment_mode",
                                        paymentInitiationData.getPaymentMode().name());
                                put("error_code", cfErrorResponse.getCode());
                                put("error_message", cfErrorResponse.getMessage());
                            }
                        });
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_ended,
                        new HashMap<String, String>() {
                            {
                                put(
                                        "payment_mode",
                                        paymentInitiationData.getPaymentMode().name());
                                if (paymentInitiationData.getName() != null
                                        && !paymentInitiationData.getName().isEmpty()) {
                                    put("payment_method", paymentInitiationData.getName());
                                }
                                put("payment_attempt_status", "cancelled");
                            }
                        });
                CFPersistence.getInstance().clearTxnID();
                break;
            // Both codes fall through to the same branch. UPI modes are reported under
            // payment_mode "UPI" with the channel set to the UPI flavour: UPI_COLLECT gives
            // channel "COLLECT", and CARD gives payment_mode "CARD" with no channel.
            case action_cancelled:
            case payment_failed_headless:
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_ended,
                        new HashMap<String, String>() {
                            {
                                PaymentMode mode = paymentInitiationData.getPaymentMode();
                                if (mode.equals(PaymentMode.QR_CODE)) {
                                    put("payment_mode", "UPI");
                                    put("channel", "QR");
                                } else if (mode.equals(PaymentMode.UPI_COLLECT)) {
                                    put("payment_mode", "UPI");
                                    put("channel", "COLLECT");
                                } else if (mode.equals(PaymentMode.UPI_INTENT)) {
                                    put("payment_mode", "UPI");
                                    put("channel", "INTENT");
                                } else {
                                    put(
                                            "payment_mode",
                                            paymentInitiationData.getPaymentMode().name());
                                }
                                if (paymentInitiationData.getName() != null
                                        && !paymentInitiationData.getName().isEmpty()) {
                                    put("payment_method", paymentInitiationData.getName());
                                }
                                put("payment_attempt_status", "cancelled");
                            }
                        });
                CFPersistence.getInstance().clearTxnID();
                break;
            // Same mode-to-analytics mapping as the cancelled case, but the status is "failed" and
            // the checkout ends with sendError, which finishes the activity.
            default:
                AnalyticsUtil.addEvent(
                        UserEvents.cfevent_payment_ended,
                        new HashMap<String, String>() {
                            {
                                PaymentMode mode = paymentInitiationData.getPaymentMode();
                                if (mode.equals(PaymentMode.QR_CODE)) {
                                    put("payment_mode", "UPI");
                                    put("channel", "QR");
                                } else if (mode.equals(PaymentMode.UPI_COLLECT)) {
                                    put("payment_mode", "UPI");
                                    put("channel", "COLLECT");
                                } else if (mode.equals(PaymentMode.UPI_INTENT)) {
                                    put("payment_mode", "UPI");
                                    put("channel", "INTENT");
                                } else {
                                    put(
                                            "payment_mode",
                                            paymentInitiationData.getPaymentMode().name());
                                }
                                if (paymentInitiationData.getName() != null
                                        && !paymentInitiationData.getName().isEmpty()) {
                                    put("payment_method", paymentInitiationData.getName());
                                }
                                put("payment_attempt_status", "failed");
                            }
                        });
                CFPersistence.getInstance().clearTxnID();
                sendError(cfErrorResponse);
                break;
        }
    }

    /**
     * Reads isEnabled on every call, so the same adapter reference reports the current state both
     * at setup and from the state-change receiver.
     */
    private void toggleCardViewUIState(NfcAdapter nfcAdapter) {
        if (cardView != null) {
            if (nfcAdapter.isEnabled()) {
                AnalyticsUtil.addEvent(UserEvents.NFC_ENABLED);
                cardView.setUIState(CardView.CardViewUIState.NFC_ENABLED);
            } else {
                AnalyticsUtil.addEvent(UserEvents.NFC_DISABLED);
                cardView.setUIState(CardView.CardViewUIState.NFC_DISABLED);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow takes the same path as the back key, so it opens the exit confirmation
        // instead of finishing directly.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setTheme() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // theme's colour must be a valid colour string.
        int toolbarColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        Drawable drawable = progressBar.getIndeterminateDrawable();
        // MULTIPLY tints the spinner with the toolbar colour.
        drawable.setColorFilter(toolbarColor, PorterDuff.Mode.MULTIPLY);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // nfcCardManager exists only after loadViews set up NFC for a card view; dispatch is
        // enabled while in the foreground and disabled again in onPause.
        if (nfcCardManager != null) {
            nfcCardManager.enableDispatch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A scanned NFC tag reaches this activity as a new intent carrying the Tag extra; other
        // new intents have no tag and show the short toast.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            NfcCardResponse cardResponse = nfcCardReader.readCard(tag);
            // The card number and expiry are filled only when the reader returned EMV card data
            // and a card view exists to receive it.
            if (cardResponse != null && cardResponse.getEmvCard() != null && cardView != null) {
                AnalyticsUtil.addEvent(
                        UserEvents.NFC_CARD_INFO_ENTRY_DONE,
                        new HashMap<String, String>() {
                            {
                                put("card_type", cardResponse.getEmvCard().getType().getName());
                            }
                        });
                // Card details are not logged to keep them out of the logs.
                CFLoggerService.getInstance().d(TAG, "NFC card details read");
                cardView.setCardNoAndExp(
                        cardResponse.getEmvCard().getCardNumber(),
                        cardResponse.getEmvCard().getExpireDate());
            }
        } else {
            // Only a toast is shown; nothing else changes when no tag came with the intent.
            Toast.makeText(this, "TAG null", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the loader whenever the activity leaves the foreground, for example while another
        // app handles the payment.
        hideLoader();
        if (nfcCardManager != null) {
            nfcCardManager.disableDispatch();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses dialogs that should not outlive the visible screen; the QR and quick-checkout
        // dialogs stay until onDestroy.
        hideUPIDialog();
        hideNBDialog();
        hideExitDialog();
        hideEmiDialog();
        hideSavedCardDeleteDialog();
    }

    @Override
    protected void onDestroy() {
        hideQRDialog();
        hideQuickCheckout();
        // Lets the saved card view reset its state before the activity goes away.
        if (savedCardView != null) savedCardView.resetView();
        // The receiver is registered only when NFC was set up, so it is unregistered only when it
        // exists.
        if (nfcStateReceiver != null) unregisterReceiver(nfcStateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The first start after onCreate is skipped because init is already fetching. Every later
        // start, when the screen comes back to the foreground, asks the view model to fetch the
        // order status again.
        if (isCreated) {
            isCreated = false;
        } else {
            nativeCheckoutViewModel.getOrderStatus();
        }
        super.onStart();
    }

    /**
     * These fields are set only in loadViews, and only when a card view and an NFC adapter exist.
     * Otherwise they stay null, which onResume, onPause and onDestroy check for.
     */
    private NfcCardManager nfcCardManager;
    private NfcCardReader nfcCardReader;
    private BroadcastReceiver nfcStateReceiver;

    /**
     * Entry point once config is fetched. An empty mode list ends the checkout at once. With UPI
     * in the list, installed UPI apps are queried first and the quick-checkout fetch and loadViews
     * run inside that callback with the app list. Without UPI, quick checkout gets an empty list
     * and loadViews gets null.
     */
    @Override
    public void onFetchPaymentData(
            ConfigResponse configResponse, List<CFPaymentModes> cfPaymentModes) {

        if (cfPaymentModes.isEmpty()) {
            CFErrorResponse cfErrorResponse =
                    CFUtil.getResponseFromError(
                            CFUtil.getFailedResponse(
                                    "no payment_modes are available as per configuration."));
            sendError(cfErrorResponse);
            return;
        }

        if (cfPaymentModes.contains(CFPaymentModes.UPI)) {
            CFUPIUtil.getInstalledUPIApps(
                    this,
                    upiAppList -> {
                        // Quick checkout is fetched only when enabled and not already marked as
                        // shown in the UI persistence, so it appears once rather than on every
                        // visit.
                        if (quickCheckoutEnabled
                                && !CFUIPersistence.getInstance().getQuickCheckoutShown()) {
                            nativeCheckoutViewModel.getQuickCheckoutData(
                                    cfPaymentModes,
                                    configResponse.getPaymentModes(),
                                    configResponse.getOrderDetails(),
                                    upiAppList,
                                    CashfreeNativeCheckoutActivity.this);
                        }
                        loadViews(configResponse, cfPaymentModes, upiAppList);
                    });
        } else {
            if (quickCheckoutEnabled
                    && !CFUIPersistence.getInstance().getQuickCheckoutShown()) {
                nativeCheckoutViewModel.getQuickCheckoutData(
                        cfPaymentModes,
                        configResponse.getPaymentModes(),
                        configResponse.getOrderDetails(),
                        new ArrayList<>(),
                        this);
            }
            loadViews(configResponse, cfPaymentModes, null);
        }
    }

    /**
     * Posted to the UI thread because it may be called from the UPI app query callback. A single
     * mode is checked for usable options and then opened directly; with several modes each view is
     * added without being opened. NFC is set up afterwards, because it needs the card view to
     * exist.
     */
    private void loadViews(
            ConfigResponse response, List<CFPaymentModes> cfPaymentModes, ArrayList<CFUPIApp> upiAppList) {
        runOnUiThread(
                () -> {
                    // hideLoader is passed as a callback, so the loader goes away once the toolbar
                    // has applied the merchant and order details.
                    toolbarView.setMerchantInfo(
                            response.getMerchantInfo(), response.getOrderDetails(), this::hideLoader);

                    // For example, a config whose only mode is EMI with an empty EMI list gets an
                    // error from checkAndGetPaymentModeError, and sendError closes the checkout
                    // without showing an empty screen.
                    if (cfPaymentModes.size() == 1) {
                        CFErrorResponse errorResponse =
                                checkAndGetPaymentModeError(
                                        cfPaymentModes.get(0),
                                        response.getPaymentModes(),
                                        upiAppList);
                        if (errorResponse != null) {
                            sendError(errorResponse);
                        } else {
                            PaymentView paymentView =
                                    addView(response, cfPaymentModes.get(0), upiAppList);

                            // addView returns null when the single mode has no options or no case
                            // of its own, and then nothing is opened.
                            if (paymentView != null) {
                                paymentView.open();
                            }
                        }
                    } else {
                        for (CFPaymentModes cfPaymentMode : cfPaymentModes) {
                            addView(response, cfPaymentMode, upiAppList);
                        }
                    }
                    if (cardView != null) {
                        // getDefaultAdapter returns null on devices without NFC hardware, which
                        // leaves the card view in the NFC_UNAVAILABLE state.
                        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                        final NfcAdapter nfcAdapter = manager.getDefaultAdapter();
                        if (nfcAdapter != null) {
                            // The UI state is set before the manager and reader are created, so
                            // the card view shows whether NFC is on or off from the start.
                            AnalyticsUtil.addEvent(UserEvents.NFC_AVAILABLE);
                            toggleCardViewUIState(nfcAdapter);
                            nfcCardManager =
                                    new NfcCardManager(CashfreeNativeCheckoutActivity.this);
                            nfcCardReader = new NfcCardReader();

                            IntentFilter filter =
                                    new IntentFilter(ANDROID_NFC_ACTION_ADAPTER_STATE_CHANGED);

                            nfcStateReceiver =
                                    new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            toggleCardViewUIState(nfcAdapter);
                                        }
                                    };

                            // The receiver re-reads the adapter on every state-change broadcast,
                            // so the card view follows NFC being switched on or off in settings,
                            // until onDestroy unregisters it.
                            registerReceiver(nfcStateReceiver, filter);
                        } else {
                            cardView.setUIState(CardView.CardViewUIState.NFC_UNAVAILABLE);
                        }
                    }
                });
    }

    /**
     * Only UPI and EMI are checked; every other mode returns null here. UPI fails only when the
     * config's UPI list is empty and no UPI app is available: an empty UPI list with upiAppList
     * null or empty gives the no-payment-mode error, while one installed app is enough to pass.
     */
    private CFErrorResponse checkAndGetPaymentModeError(
            CFPaymentModes paymentMode, PaymentModes paymentModes,
            ArrayList<CFUPIApp> upiAppList) {

        CFErrorResponse errorResponse = null;

        switch (paymentMode) {
            case UPI:
                if (paymentModes.getUpi().isEmpty() && (upiAppList == null || upiAppList.isEmpty())) {
                    errorResponse = CFUtil.getErrorForNoPaymentMode(paymentMode.name());
                }
                break;
            case EMI:
                if (paymentModes.getEMI().isEmpty()) {
                    errorResponse = CFUtil.getErrorForNoPaymentMode(paymentMode.name());
                }
                break;
        }

        return errorResponse;
    }

    /**
     * Dismisses any earlier quick-checkout sheet, then shows the new one only while the activity
     * is alive, because showing a dialog on a finishing or destroyed activity fails at window
     * creation.
     */
    private void showQuickCheckoutDialog(
            QuickCheckout quickCheckout, OrderDetails orderDetails) {
        hideQuickCheckout();
        quickCheckoutDialog =
                new QuickCheckoutBottomSheetDialog(
                        this, quickCheckout, orderDetails, cfTheme, this);
        if (!isFinishing() && !isDestroyed()) {
            quickCheckoutDialog.show();
        }
    }

    /**
     * Receives a built CFPayment and starts it. When the drop-checkout source is set, it is split
     * on "-" and read by index: 1 and 2 for the SDK flavour and its version, 0 and 3 for the
     * framework and its version, 7 for the browser version. The attempt is stored in persistence
     * and in the field before doPayment so later callbacks and analytics can read it.
     */
    @Override
    public void onInitiatePayment(CFPayment cfPayment, PaymentInitiationData paymentInitiationData) {
        try {
            CFDropCheckoutPayment cfDropCheckoutPayment =
                    CFUIPersistence.getInstance().getCheckoutPayment();
            if (cfDropCheckoutPayment != null
                    && cfDropCheckoutPayment.getSource() != null) {
                String[] flavourFramework = cfDropCheckoutPayment.getSource().split("-");

                cfPayment.setCfSDKFlavour(CFPayment.CFSDKFlavour.fromString(flavourFramework[1]).withVersion(flavourFramework[2]));
                cfPayment.setCfsdkFramework(CFPayment.CFSDKFramework.fromString(flavourFramework[0]).withVersion(flavourFramework[3]));
                cfPayment.withBrowserVersion(flavourFramework[7]);
            }

            // Persisting the attempt lets a recreated instance load it again in onCreate.
            CFPersistence.getInstance().setPaymentInitiationData(paymentInitiationData);
            this.paymentInitiationData = paymentInitiationData;

            showLoader();

            // The payment carries the checkout theme, so screens the core service opens match this
            // one.
            cfPayment.setTheme(cfTheme);
            CFCorePaymentGatewayService.getInstance().doPayment(this, cfPayment);
        } catch (CFException exception) {
            exception.printStackTrace();
            hideLoader();
            handleError(CFUtil.getResponseFromError(CFUtil.getFailedResponse(exception.getMessage())));
        }
    }

    /**
     * Both loader methods post to the UI thread, so they can be called from network and SDK
     * callback threads.
     */
    public void showLoader() {
        runOnUiThread(() -> loader.setVisibility(View.VISIBLE));
    }

    public void hideLoader() {
        runOnUiThread(() -> loader.setVisibility(View.GONE));
    }

    /**
     * Creates each payment view at most once; later calls return the existing view. A mode whose
     * option list is empty gets no view and returns null, for example NB with no banks. Modes
     * without a case here also return null.
     */
    private PaymentView addView(
            ConfigResponse configResponse, CFPaymentModes cfPaymentMode,
            ArrayList<CFUPIApp> upiAppList) {

        PaymentModes paymentModes = configResponse.getPaymentModes();

        switch (cfPaymentMode) {
            case UPI:
                boolean upiCollectSupported = paymentModes.isUPICollectEnable();
                boolean upiQrSupported = paymentModes.isUPIQRModeEnable();
                // UPI is shown when collect is enabled, when an app is installed, or when the
                // tablet resource is true. For example, collect disabled with upiAppList null
                // still shows UPI on a tablet, but not on a phone.
                if ((upiCollectSupported ||
                        (upiAppList != null && !upiAppList.isEmpty()) ||
                        getResources().getBoolean(R.bool.isDeviceTablet))
                        && upiView == null) {
                    upiView =
                            new UPIView(
                                    llContentScrolling,
                                    configResponse.getOrderDetails(),
                                    upiCollectSupported,
                                    upiQrSupported,
                                    cfTheme,
                                    upiAppList,
                                    CashfreeNativeCheckoutActivity.this);
                }
                return upiView;
            case NB:
                if (netBankingView == null && !paymentModes.getNetBanking().isEmpty()) {
                    netBankingView =
                            new NetBankingView(
                                    llContentScrolling,
                                    paymentModes.getNetBanking(),
                                    configResponse.getOrderDetails(),
                                    cfTheme,
                                    CashfreeNativeCheckoutActivity.this);
                }
                return netBankingView;
            case WALLET:
                if (walletView == null && !paymentModes.getWallet().isEmpty()) {
                    walletView =
                            new WalletView(
                                    llContentScrolling,
                                    paymentModes.getWallet(),
                                    configResponse.getOrderDetails(),
                                    configResponse.getCustomerDetails(),
                                    cfTheme,
                                    CashfreeNativeCheckoutActivity.this);
                }
                return walletView;
            case PAY_LATER:
                if (payLaterView == null && !paymentModes.getPayLater().isEmpty()) {
                    payLaterView =
                            new PayLaterView(
                                    llContentScrolling,
                                    paymentModes.getPayLater(),
                                    configResponse.getOrderDetails(),
                                    configResponse.getCustomerDetails(),
                                    cfTheme,
                                    CashfreeNativeCheckoutActivity.this);
                }
                return payLaterView;
            case CARD:
                if (cardView == null && !paymentModes.getCard().isEmpty()) {
                    cardView =
                            new CardView(
                                    llContentScrolling,
                                    configResponse.getOrderDetails(),
                                    cfTheme,
                                    configResponse.getFeatureConfig(),
                                    CashfreeNativeCheckoutActivity.this);
                }
                return cardView;

            case EMI:
                if (emiView == null && !paymentModes.getEMI().isEmpty())
                    emiView = new EMIView(llContentScrolling,
                            configResponse.getOrderDetails(),
                            paymentModes.getEMI(),
                            cfTheme,
                            CashfreeNativeCheckoutActivity.this);

                return emiView;
        }

        return null;
    }

    // Dialog
    private void hideUPIDialog() {
        // Each hide method dismisses only a dialog that exists and is showing, so it can be called
        // in any lifecycle state.
        if (upiAppsDialog != null && upiAppsDialog.isShowing()) {
            upiAppsDialog.dismiss();
        }
    }

    private void showUPIDialog(ArrayList<CFUPIApp> upiAppList, OrderDetails orderDetails) {
        // Replaces any open instance, so only one UPI apps sheet is on screen; its pay clicks go
        // to onUPIPayClick just like the inline UPI view.
        hideUPIDialog();
        upiAppsDialog =
                new UPIAppsBottomSheetDialog(
                        this,
                        upiAppList,
                        orderDetails,
                        cfTheme,
                        CashfreeNativeCheckoutActivity.this::onUPIPayClick);
        if (!isFinishing() && !isDestroyed()) {
            upiAppsDialog.show();
        }
    }

    private void hideNBDialog() {
        if (nbAppsDialog != null && nbAppsDialog.isShowing()) {
            nbAppsDialog.dismiss();
        }
    }

    private void hideEmiDialog() {
        // The EMI sheet is a fragment dialog, so it is checked with isVisible and closed with
        // dismissAllowingStateLoss, which also works after onStop once state is saved; the
        // reference is then cleared.
        if(emiInfoDialog != null && emiInfoDialog.isVisible()) {
            emiInfoDialog.dismissAllowingStateLoss();
            emiInfoDialog = null;
        }
    }

    private void hideSavedCardDeleteDialog() {
        if(savedCardDeleteDialog != null && savedCardDeleteDialog.isShowing()) {
            savedCardDeleteDialog.dismiss();
        }
    }

    private void hideExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private void hideQRDialog() {
        if (qrDialog != null && qrDialog.isShowing()) {
            qrDialog.dismiss();
        }
    }

    private void hideQuickCheckout() {
        if (quickCheckoutDialog != null && quickCheckoutDialog.isShowing()) {
            quickCheckoutDialog.dismiss();
        }
    }

    /**
     * Ends the checkout after a payment reached verification: logs the ended and close events,
     * clears the transaction ID, optionally sends the attempt for quick checkout, finishes, then
     * publishes onVerify once. finish only schedules teardown, so the code after it still runs. A
     * null order ID still sets isResponseSent but publishes nothing.
     */
    private void sendVerify(String orderId) {

        AnalyticsUtil.addEvent(
                UserEvents.cfevent_payment_ended,
                new HashMap<String, String>() {
                    {
                        put("order_id", orderId);
                        put("payment_method", paymentInitiationData.getPaymentMode().name());
                        put("payment_attempt_status", "ended");
                    }
                });
        AnalyticsUtil.addEvent(
                UserEvents.cfevent_checkout_close,
                new HashMap<String, String>() {
                    {
                        put("order_id", orderId);
                        put("payment_method", paymentInitiationData.getPaymentMode().name());
                        put("channel", "verify_callback");
                    }
                });
        CFPersistence.getInstance().clearTxnID();
        if (quickCheckoutEnabled) {
            CFSession.Environment environment =
                    CFPersistence.getInstance().getEnvironment();
            // Runs only with quick checkout enabled and passes the environment stored in
            // persistence along with the attempt.
            nativeCheckoutViewModel.sendPaymentDataForQuickCheckout(
                    paymentInitiationData, environment);
        }
        finish();
        if (!isResponseSent) {
            isResponseSent = true;
            if (orderId != null) {
                ThreadUtil.runOnUIThread(
                        () ->
                                CFNativeCallbackEventBus.getInstance()
                                        .publishEvent(
                                                new CFNativeCallbackEventBus
                                                        .CFPaymentCallbackEvent(
                                                        CFNativeCallbackEvents.onVerify,
                                                        orderId,
                                                        null)));
            }
        }
    }

    /**
     * Finishes and, the first time only, publishes onFailure with the view model's order ID. A
     * message equal to "payment method failed." and a null order ID both publish nothing, but
     * isResponseSent is still set, so later verify events are dropped too.
     */
    private void sendError(CFErrorResponse cfErrorResponse) {
        finish();
        if (!isResponseSent) {
            isResponseSent = true;
            if (!cfErrorResponse
                    .getMessage()
                    .equals("payment method failed.")) {
                String orderId = nativeCheckoutViewModel.getOrderId();
                if (orderId != null) {
                    ThreadUtil.runOnUIThread(
                            () ->
                                    CFNativeCallbackEventBus.getInstance()
                                            .publishEvent(
                                                    new CFNativeCallbackEventBus
                                                            .CFPaymentCallbackEvent(
                                                            CFNativeCallbackEvents.onFailure,
                                                            orderId,
                                                            cfErrorResponse)));
                }
            }
        }
    }

    /**
     * The EMI sheet is shown through the fragment manager under a fixed tag, after any earlier one
     * is dismissed.
     */
    private void showEmiOptions(List<EmiOption> emiOptions, OrderDetails orderDetails) {
        hideEmiDialog();
        emiInfoDialog = new EmiInfoBottomSheetDialog(emiOptions, orderDetails, cfTheme, this);

        if (!isFinishing() && !isDestroyed()) {
            emiInfoDialog.show(getSupportFragmentManager(), "EmiInfoBottomSheetDialog");
        }
    }

    /**
     * Replaces any open net-banking sheet; its pay clicks come back to onNBPayClick because the
     * activity is passed as its listener.
     */
    private void showNBDialog(List<PaymentOption> paymentOptions, OrderDetails orderDetails) {
        hideNBDialog();
        nbAppsDialog =
                new NBAppsBottomSheetDialog(
                        this,
                        paymentOptions,
                        orderDetails,
                        cfTheme,
                        CashfreeNativeCheckoutActivity.this);
        if (!isFinishing() && !isDestroyed()) {
            nbAppsDialog.show();
        }
    }

    private void showQRCodeDialog(String qr) {
        hideQRDialog();
        qrDialog = new QRDialog(this, qr, cfTheme, CashfreeNativeCheckoutActivity.this);
        if (!isFinishing() && !isDestroyed()) {
            qrDialog.show();
        }
    }

    /**
     * Failures the view model reports go straight to sendError, which ends the checkout.
     */
    @Override
    public void onPaymentFailure(CFErrorResponse cfErrorResponse) {
        sendError(cfErrorResponse);
    }

    /**
     * Paid and failed order statuses both end through sendVerify, leaving the final result to
     * verification; the isResponseSent check runs on the UI thread, where the flag is set.
     */
    @Override
    public void onOrderStatusPaid() {
        ThreadUtil.runOnUIThread(
                () -> {
                    if (!isResponseSent) {
                        sendVerify(nativeCheckoutViewModel.getOrderId());
                    }
                });
    }

    @Override
    public void onOrderStatusFailed() {
        ThreadUtil.runOnUIThread(
                () -> {
                    if (!isResponseSent) {
                        sendVerify(nativeCheckoutViewModel.getOrderId());
                    }
                });
    }

    @Override
    public void onOpen(PaymentMode paymentMode) {
        onOpenMode(paymentMode);
    }

    /**
     * Reopens the toolbar only when none of the UPI, net-banking, wallet, pay-later or card views
     * is still open, so closing one mode while another is open leaves the toolbar closed.
     */
    @Override
    public void onClose(PaymentMode paymentMode) {
        if (isPaymentModeOpen(upiView)
                || isPaymentModeOpen(netBankingView)
                || isPaymentModeOpen(walletView)
                || isPaymentModeOpen(payLaterView)
                || isPaymentModeOpen(cardView)) {
            return;
        } else {
            toolbarView.open();
        }
    }

    private boolean isPaymentModeOpen(PaymentView paymentView) {
        return paymentView != null && paymentView.isOpen();
    }

    /**
     * Gives accordion behaviour: opening one mode closes every other open view and the toolbar.
     * The UPI view counts as the same mode for both UPI_INTENT and UPI_COLLECT, so opening CARD
     * closes UPI, net banking, wallet and pay later but leaves the card view open.
     */
    private void onOpenMode(PaymentMode paymentMode) {
        AnalyticsUtil.addEvent(
                UserEvents.cfevent_payment_mode_focus,
                new HashMap<String, String>() {
                    {
                        put("payment_mode", paymentMode.name());
                    }
                });
        if (upiView != null
                && paymentMode != PaymentMode.UPI_INTENT
                && paymentMode != PaymentMode.UPI_COLLECT) {
            upiView.close();
        }
        if (netBankingView != null && paymentMode != PaymentMode.NET_BANKING) {
            netBankingView.close();
        }
        if (walletView != null && paymentMode != PaymentMode.WALLET) {
            walletView.close();
        }
        if (payLaterView != null && paymentMode != PaymentMode.PAY_LATER) {
            payLaterView.close();
        }
        if (cardView != null && paymentMode != PaymentMode.CARD) {
            cardView.close();
        }
        toolbarView.close();
    }

    // UPI
    @Override
    public void onUPIPayClick(PaymentInitiationData paymentInitiationData) {
        // Pay clicks from the inline UPI view and from the UPI apps sheet both come here.
        nativeCheckoutViewModel.createUPIPayment(paymentInitiationData);
    }

    @Override
    public void onShowMoreUPIClick(ArrayList<CFUPIApp> upiAppList, OrderDetails orderDetails) {
        showUPIDialog(upiAppList, orderDetails);
    }

    // NB
    @Override
    public void onShowMoreNBClick(List<PaymentOption> nbList, OrderDetails orderDetails) {
        showNBDialog(nbList, orderDetails);
    }

    @Override
    public void onNBPayClick(PaymentInitiationData paymentInitiationData) {
        // Bank selections from the inline list and from the bank sheet both come here.
        nativeCheckoutViewModel.createNBPayment(paymentInitiationData);
    }

    //PV
    @Override
    public void onPVVerified(String orderId) {
        // Payment verification succeeded and goes through the same path as a core verify callback.
        sendVerify(orderId);
    }

    @Override
    public void onPVFailed() {
        // When verification fails, the order status is queried instead, and its result decides how
        // the checkout ends.
        nativeCheckoutViewModel.getOrderStatus();
    }

    /**
     * Cancelling verification changes nothing; the checkout stays open.
     */
    @Override
    public void onPVCancelled() {

    }

    // Wallet
    @Override
    public void onWalletPayClick(PaymentInitiationData paymentInitiationData) {
        nativeCheckoutViewModel.createWalletPayment(paymentInitiationData);
    }

    // Pay Later
    @Override
    public void onPayLaterPayClick(PaymentInitiationData paymentInitiationData) {
        nativeCheckoutViewModel.createPayLaterPayment(paymentInitiationData);
    }

    // Card
    @Override
    public void onCardPayClick(
            String cardHolderName,
            String cardNumber,
            String cardMonth,
            String cardYear,
            String cardCvv,
            boolean isCardSaved) {

        // Raw card fields go to the view model, which builds the card payment.
        nativeCheckoutViewModel.createCardPayment(
                cardHolderName, cardNumber, cardMonth, cardYear, cardCvv, isCardSaved);
    }

    // EMI
    @Override
    public void onEmiOptionClicked(List<EmiOption> emiOptions, OrderDetails orderDetails) {
        showEmiOptions(emiOptions, orderDetails);
    }

    @Override
    public void onEmiDialogDismiss() {
        // Clears the reference when the EMI sheet is dismissed from within, so hideEmiDialog skips
        // it.
        emiInfoDialog = null;
    }

    @Override
    public void onEmiPayClick(EMIView.EMIPaymentObject emiPaymentInfo) {
        // The EMI sheet is closed before the payment starts, so the loader is not hidden behind
        // it.
        hideEmiDialog();
        nativeCheckoutViewModel.createCardEMIPayment(emiPaymentInfo);
    }

    /**
     * Never calls the super method, so back alone never closes the checkout. Only confirming the
     * exit dialog logs the close event and sends a cancelled error, and sendError then finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        exitDialog =
                new ExitDialog(
                        this,
                        cfTheme,
                        () -> {
                            AnalyticsUtil.addEvent(
                                    UserEvents.cfevent_checkout_close,
                                    new HashMap<String, String>() {
                                        {
                                            put("channel", "back_clicked");
                                            put("platform", "android");
                                        }
                                    });
                            sendError(
                                    CFUtil.getResponseFromError(CFUtil.getCancelledResponse()));
                        });
        if (!isFinishing() && !isDestroyed()) {
            exitDialog.show();
        }
    }

    @Override
    public void onDataFetched(QuickCheckout quickCheckout, OrderDetails orderDetails, List<CFUPIApp> cfUpiApps) {
        // Posted to the UI thread; the sheet appears only when at least one quick payment mode
        // came back.
        runOnUiThread(
                () -> {
                    if (quickCheckout != null
                            && quickCheckout.getQuickPaymentModes().size() > 0) {
                        showQuickCheckoutDialog(quickCheckout, orderDetails);
                    }
                });
    }

    @Override
    public void onSelect(PaymentInitiationData paymentInitiationData) {
        // A mode picked in the quick-checkout sheet starts its payment through the view model.
        nativeCheckoutViewModel.createQuickCheckoutPayment(paymentInitiationData);
    }

    @Override
    public void onSavedCardsFetchSuccess(SavedCardsResponse savedCardsResponse) {
        runOnUiThread(
                () -> {
                    // The saved card view is built only once; later successful fetches do not
                    // rebuild or refresh it.
                    if (savedCardView == null) {
                        savedCardView =
                                new SavedCardView(
                                        llContentScrolling,
                                        savedCardsResponse.getSavedCards(),
                                        CashfreeNativeCheckoutActivity.this,
                                        cfTheme);
                    }
                });
    }

    @Override
    public void onSavedCardsFetchFailure(@Nullable CFErrorResponse cfErrorResponse) {}

    @Override
    public void onSavedCardPayNowClick(SavedCardsResponse.SavedCards savedCard, String cvv) {
        // A saved card is paid by its instrument ID plus the CVV the user typed.
        nativeCheckoutViewModel.createSavedCardPayment(savedCard.getInstrumentID(), cvv);
    }

    @Override
    public void onSavedCardDeleteClick(SavedCardsResponse.SavedCards savedCard) {
        // Replaces any open delete sheet; confirming it calls onSavedCardDeleteConfirmClick on
        // this activity.
        hideSavedCardDeleteDialog();
        savedCardDeleteDialog = new SavedCardDeleteBottomSheetDialog(this, cfTheme, savedCard, this);
        savedCardDeleteDialog.show();
    }

    @Override
    public void onSavedCardDeleteConfirmClick(SavedCardsResponse.SavedCards savedCard) {
        // The instrument ID is captured before the async delete so the success callback removes
        // the same card from the view.
        String instrumentId = savedCard.getInstrumentID();
        nativeCheckoutViewModel.deleteSavedCard(instrumentId, new NativeCheckoutDAO.DeleteSavedCardResponseListener() {
            // Both delete callbacks post to the UI thread because they dismiss the dialog and
            // update views.
            @Override
            public void onSavedCardDeleteSuccess(DeleteSavedCardResponse deleteSavedCardResponse) {
                runOnUiThread(
                        () -> {
                            savedCardDeleteDialog.dismiss();
                            // Removes only the deleted card from the saved card view, without
                            // fetching the list again.
                            savedCardView.updateSavedCardViewAfterDelete(instrumentId);
                        });
            }

            @Override
            public void onSavedCardDeleteFailure(@Nullable CFErrorResponse cfErrorResponse) {
                runOnUiThread(
                        () -> {
                            // On failure only the confirmation sheet is dismissed, and the card
                            // stays in the list.
                            savedCardDeleteDialog.dismiss();
                        });
            }
        });
    }
}
