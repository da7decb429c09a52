/*
 * Builds each core payment's request body and posts it to the pay endpoint through CFApiRequest on
 * a single background thread. The answer is routed by its channel field: a QR string goes to the
 * QR callback, collect shows a verification sheet, and anything else opens the returned URL with
 * ACTION_VIEW. Saved-card reads and deletes use the same executor with GET and DELETE requests.
 * The singleton holds the two callbacks, which doPayment's outcomes read without a null check, so
 * they must be set before a payment whose outcome reaches them.
 */
package com.cashfree.pg.core.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.api.card.vault.DeleteSavedCardResponse;
import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.core.api.emicard.CFEMICard;
import com.cashfree.pg.core.api.emicard.CFEMICardPayment;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.api.paylater.CFPayLaterPayment;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.ui.dialog.PVBottomSheetDialog;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.api.wallet.CFWalletPayment;
import com.cashfree.pg.core.hidden.CFPaymentService;
import com.cashfree.pg.core.hidden.network.CFApiRequest;
import com.cashfree.pg.core.hidden.network.ISavedCardDeleteResponseListener;
import com.cashfree.pg.core.hidden.network.ISavedCardsResponseListener;
import com.cashfree.pg.network.DELETEApi;
import com.cashfree.pg.network.GETApi;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.network.POSTApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts payments and reads or deletes saved cards. A payment's outcome reaches the registered
 * callbacks at most once: a failure, or the QR image for a QR payment. When the user is sent to a
 * UPI app or a bank page there is no callback; the checkout reads the order status when the user
 * comes back. A UPI collect payment shows a PVBottomSheetDialog, whose listener is the activity
 * given to doPayment.
 */
public class CFCorePaymentGatewayService {

    /**
     * The instance is created when the class loads, so every caller shares its executor and
     * callbacks.
     */
    private static final CFCorePaymentGatewayService INSTANCE = new CFCorePaymentGatewayService();

    /**
     * A single-thread executor runs all requests from this service one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private CFCheckoutResponseCallback checkoutCallback;
    private CFQRCallback qrCallback;

    private CFCorePaymentGatewayService() {
    }

    public static CFCorePaymentGatewayService getInstance() {
        return INSTANCE;
    }

    /**
     * The callbacks are read when an outcome arrives, so the latest registration wins.
     */
    public void setCheckoutCallback(CFCheckoutResponseCallback checkoutCallback) {
        this.checkoutCallback = checkoutCallback;
    }

    public void setQRCallback(CFQRCallback qrCallback) {
        this.qrCallback = qrCallback;
    }

    /**
     * Saved cards have no context to check connectivity with, so an offline request fails only
     * after its retries. Listeners are called on any thread.
     */
    public void fetchSavedCards(CFSession session, ISavedCardsResponseListener listener) {
        // The response is parsed into a SavedCardsResponse, and errors are converted by
        // CFApiRequest.toErrorResponse.
        new CFApiRequest(new GETApi(), executorService).execute(session, "saved_cards", null, () -> true, new CFApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                SavedCardsResponse savedCardsResponse = new SavedCardsResponse();
                savedCardsResponse.fromJSONObject(response);
                listener.onSuccess(savedCardsResponse);
            }

            @Override
            public void onFailure(JSONObject error) {
                listener.onFailure(CFApiRequest.toErrorResponse(error));
            }
        });
    }

    public void deleteSavedCard(CFSession session, String instrumentID, ISavedCardDeleteResponseListener listener) {
        // The instrument ID is appended to the path as given.
        new CFApiRequest(new DELETEApi(), executorService).execute(session, "saved_cards/" + instrumentID, null, () -> true, new CFApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                listener.onSuccess(new DeleteSavedCardResponse());
            }

            @Override
            public void onFailure(JSONObject error) {
                listener.onFailure(CFApiRequest.toErrorResponse(error));
            }
        });
    }

    /**
     * Sends the payment to the backend and acts on its answer (see the class comment). Throws for
     * a payment type the core does not pay, such as a checkout payment.
     */
    public void doPayment(Context context, CFPayment cfPayment) throws CFException {
        JSONObject body;
        try {
            // The body is built first, so an unsupported payment type throws before anything is
            // stored or sent.
            body = getPaymentBody(cfPayment);
        } catch (JSONException e) {
            // JSON errors are rethrown as CFException with the same message.
            throw new CFException(e.getMessage());
        }
        // The verify and error paths read the environment and order of this payment back.
        CFPaymentService.getInstance().storePaymentData(context, cfPayment);
        CFSession session = cfPayment.getCfSession();
        Context appContext = context.getApplicationContext();
        // Connectivity is checked against the application context each time the request calls the
        // check.
        INetworkChecks networkChecks = () -> NetworkConnectivityUtil.isNetworkConnected(appContext);
        new CFApiRequest(new POSTApi(), executorService).execute(session, "pay", body, networkChecks, new CFApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The transaction ID is stored for every answer before branching; optString gives
                // "" when the field is missing.
                CFPersistence.getInstance().storeTxnID(response.optString("txn_id"));
                // A missing channel reads as "", which takes the default link path.
                switch (response.optString("channel")) {
                    case "qrcode":
                        qrCallback.onQRFetched(response.optString("qr"));
                        break;
                    case "collect":
                        // The context must also implement PaymentVerificationListener, or the cast
                        // fails when the dialog is built on the UI thread.
                        ThreadUtil.runOnUIThread(() -> new PVBottomSheetDialog(context, session,
                                (PVBottomSheetDialog.PaymentVerificationListener) context).show());
                        break;
                    default:
                        // A upi:// link opens the chosen UPI app, whose package is the payment's
                        // UPI ID; any other link is a page in the browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.optString("url")));
                        if (cfPayment instanceof CFUPIPayment) {
                            // setPackage limits the intent to one app; in link mode the UPI ID
                            // holds a package name such as "com.upi.axispay".
                            intent.setPackage(((CFUPIPayment) cfPayment).getCfUPI().getUPIID());
                        }
                        ThreadUtil.runOnUIThread(() -> {
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // An intent no app can handle goes to this callback's onFailure,
                                // so the host gets a failure as it would for a backend error.
                                onFailure(CFUtil.getFailedResponse("no app can open the payment."));
                            }
                        });
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // FAILED is recorded before the host is told; a null error becomes the
                // internet-connection message.
                CFPersistence.getInstance().setStatus(TxnState.FAILED);
                checkoutCallback.onPaymentFailure(CFUtil.getResponseFromError(error != null ? error
                        : CFUtil.getFailedResponse("Please check your internet connection and try again.")), session.getOrderId());
            }
        });
    }

    /**
     * {"payment_method": {kind: details}, "save_instrument": bool}, in the stand-in's format.
     */
    private static JSONObject getPaymentBody(CFPayment cfPayment) throws CFException, JSONException {
        // For example, a collect payment to buyer@okbank gives
        // {"payment_method":{"upi":{"channel":"collect","upi_id":"buyer@okbank"}},"save_instrument":false}.
        String kind;
        JSONObject details = new JSONObject();
        boolean save = false;
        if (cfPayment instanceof CFUPIPayment) {
            CFUPI cfUPI = ((CFUPIPayment) cfPayment).getCfUPI();
            kind = "upi";
            if (cfUPI.getMode() == CFUPI.Mode.COLLECT) {
                details.put("channel", "collect").put("upi_id", cfUPI.getUPIID());
            } else {
                // Link mode sends no UPI ID; the ID is used only afterwards, as the package of the
                // opened app.
                details.put("channel", "link");
            }
        } else if (cfPayment instanceof CFQRCodePayment) {
            // A QR payment uses the same "upi" kind, and only the channel tells it apart.
            kind = "upi";
            details.put("channel", "qrcode");
        } else if (cfPayment instanceof CFNetBankingPayment) {
            kind = "netbanking";
            details.put("netbanking_bank_code", ((CFNetBankingPayment) cfPayment).getCfNetBanking().getBankCode());
        } else if (cfPayment instanceof CFWalletPayment) {
            kind = "wallet";
            details.put("provider", ((CFWalletPayment) cfPayment).getCfWallet().getProvider())
                    .put("phone", ((CFWalletPayment) cfPayment).getCfWallet().getPhone());
        } else if (cfPayment instanceof CFPayLaterPayment) {
            kind = "paylater";
            details.put("provider", ((CFPayLaterPayment) cfPayment).getCfPayLater().getProvider())
                    .put("phone", ((CFPayLaterPayment) cfPayment).getCfPayLater().getPhone());
        } else if (cfPayment instanceof CFCardPayment) {
            CFCard card = ((CFCardPayment) cfPayment).getCard();
            kind = "card";
            if (card.getInstrumentId() != null) {
                // A saved card sends only its instrument ID and CVV, and save stays false.
                details.put("instrument_id", card.getInstrumentId()).put("card_cvv", card.getCVV());
            } else {
                putCard(details, card);
                // The save flag is taken only for a new card.
                save = ((CFCardPayment) cfPayment).isSaveCardDetail();
            }
        } else if (cfPayment instanceof CFEMICardPayment) {
            CFEMICard emiCard = ((CFEMICardPayment) cfPayment).getCard();
            kind = "emi";
            // EMI adds the bank and tenure to the card fields and is never saved.
            putCard(details, emiCard.getCard()).put("emi_bank", emiCard.getBankName()).put("emi_tenure", emiCard.getEMITenure());
        } else {
            // Any other payment subclass is refused and named by its simple class name.
            throw new CFException(cfPayment.getClass().getSimpleName() + " cannot be paid by the core.");
        }
        return new JSONObject().put("payment_method", new JSONObject().put(kind, details)).put("save_instrument", save);
    }

    private static JSONObject putCard(JSONObject details, CFCard card) throws JSONException {
        // The same object is returned so calls can chain on it, as the EMI branch does.
        return details.put("card_number", card.getCardNumber())
                .put("card_holder_name", card.getCardHolderName())
                .put("card_expiry_mm", card.getCardExpiryMonth())
                .put("card_expiry_yy", card.getCardExpiryYear())
                .put("card_cvv", card.getCVV());
    }
}
