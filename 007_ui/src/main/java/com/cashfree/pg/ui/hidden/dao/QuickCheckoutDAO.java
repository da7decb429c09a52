/*
 * Builds and stores the quick checkout list of previously used payment methods.
 * getQuickCheckoutData reads the stored list for an environment on the executor.
 * sanitiseQuickCheckout keeps only entries whose mode is enabled and, for UPI intent, pay later,
 * wallet and net banking, whose app or option is still offered, refreshing the icon and name from
 * current data. The listener is called on the executor thread. sendPaymentDataForQuickCheckout
 * adds a method to the stored list after a successful payment that the user chose to save.
 */
package com.cashfree.pg.ui.hidden.dao;

import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.CARD;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.NB;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.PAY_LATER;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.UPI;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.WALLET;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.ui.hidden.checkout.QuickCheckout;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.utils.BankImageUrl;
import com.cashfree.pg.ui.hidden.utils.ImageConstants;
import com.cashfree.pg.ui.hidden.utils.PayLaterImageUrl;
import com.cashfree.pg.ui.hidden.utils.WalletImageUrl;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class QuickCheckoutDAO {

    /**
     * Runs the persistence read and sanitising off the caller's thread.
     */
    private final ExecutorService executorService;

    public QuickCheckoutDAO(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public QuickCheckout sanitiseQuickCheckout(
            QuickCheckout quickCheckout,
            List<CFPaymentModes> cfPaymentModes,
            PaymentModes paymentModes,
            List<CFUPIApp> cfupiApps
    ) {
        // The kept entries are the stored objects themselves, updated in place by the update
        // methods, not copies.
        QuickCheckout outputQuickCheckout = new QuickCheckout();
        for (QuickCheckout.QuickPaymentMode quickPaymentMode : quickCheckout.getQuickPaymentModes()) {
            QuickCheckout.QuickPaymentMode validatedPaymentMode = getValidatedPaymentMode(quickPaymentMode, cfPaymentModes, paymentModes, cfupiApps);
            if (validatedPaymentMode != null){
                outputQuickCheckout.getQuickPaymentModes().add(validatedPaymentMode);
            }
        }
        return outputQuickCheckout;
    }

    private QuickCheckout.QuickPaymentMode
    getValidatedPaymentMode(
            QuickCheckout.QuickPaymentMode quickPaymentMode,
            List<CFPaymentModes> cfPaymentModes,
            PaymentModes paymentModes,
            List<CFUPIApp> cfupiApps
    ) {
        // Entries whose mode maps to null, or maps to a mode that is not enabled, are dropped. For
        // example, EMI_CARD survives only when CARD is enabled.
        if (!cfPaymentModes.contains(getCFPaymentModeFromPaymentMode(quickPaymentMode.getPaymentMode())))
            return null;
        return updateData(quickPaymentMode, paymentModes, cfupiApps);
    }

    private QuickCheckout.QuickPaymentMode updateData(QuickCheckout.QuickPaymentMode quickPaymentMode, PaymentModes paymentModes, List<CFUPIApp> cfupiApps) {
        // CARD, EMI_CARD, UPI_COLLECT and QR_CODE entries pass through unchanged.
        switch (quickPaymentMode.getPaymentMode()) {
            case UPI_INTENT:
                return updateUPIIntentData(quickPaymentMode, cfupiApps);
            case PAY_LATER:
                return updatePayLaterData(quickPaymentMode, paymentModes.getPayLater());
            case WALLET:
                return updateWalletData(quickPaymentMode, paymentModes.getWallet());
            case NET_BANKING:
                return updateNetBankingData(quickPaymentMode, paymentModes.getNetBanking());
            default:
                return quickPaymentMode;
        }
    }

    private QuickCheckout.QuickPaymentMode updateUPIIntentData(QuickCheckout.QuickPaymentMode quickPaymentMode, List<CFUPIApp> cfupiApps) {
        for (CFUPIApp cfupiApp :
                cfupiApps) {
            // The entry is matched by app id against the available UPI apps; if there is no match
            // it returns null, which drops the entry.
            if (cfupiApp.getAppId().equals(quickPaymentMode.getId())) {
                quickPaymentMode.setBase64Icon(cfupiApp.getBase64Icon());
                return quickPaymentMode;
            }
        }
        return null;
    }

    private QuickCheckout.QuickPaymentMode updatePayLaterData(QuickCheckout.QuickPaymentMode quickPaymentMode, List<PaymentOption> payLater) {
        for (PaymentOption paymentOption :
                payLater) {
            // The entry is matched by code. Pay later takes the sanitized name, while wallets and
            // banks take the display name.
            if (paymentOption.getCode() == quickPaymentMode.getCode()) {
                quickPaymentMode.setIconURL(PayLaterImageUrl.getUrlFromKey(paymentOption.getNick()));
                quickPaymentMode.setName(paymentOption.getSanitizedName());
                return quickPaymentMode;
            }
        }
        return null;
    }

    private QuickCheckout.QuickPaymentMode updateWalletData(QuickCheckout.QuickPaymentMode quickPaymentMode, List<PaymentOption> wallets) {
        for (PaymentOption paymentOption :
                wallets) {
            if (paymentOption.getCode() == quickPaymentMode.getCode()) {
                quickPaymentMode.setIconURL(WalletImageUrl.getUrlFromKey(paymentOption.getNick()));
                quickPaymentMode.setName(paymentOption.getDisplay());
                return quickPaymentMode;
            }
        }
        return null;
    }

    private QuickCheckout.QuickPaymentMode updateNetBankingData(QuickCheckout.QuickPaymentMode quickPaymentMode, List<PaymentOption> netBanking) {
        for (PaymentOption paymentOption :
                netBanking) {
            if (paymentOption.getCode() == quickPaymentMode.getCode()) {
                // Bank icons use the 32-size image variant.
                quickPaymentMode.setIconURL(BankImageUrl.getUrlFromKey(
                        paymentOption.getNick(), ImageConstants.IMAGE_SIZE_32
                ));
                quickPaymentMode.setName(paymentOption.getDisplay());
                return quickPaymentMode;
            }
        }
        return null;
    }

    public interface QuickCheckoutListener {
        void onDataFetched(QuickCheckout quickCheckout, OrderDetails orderDetails, List<CFUPIApp> cfUpiApps);
    }

    public void getQuickCheckoutData(
            List<CFPaymentModes> cfPaymentModes,
            PaymentModes paymentModes,
            OrderDetails orderDetails,
            List<CFUPIApp> cfUpiApps,
            QuickCheckoutListener quickCheckoutListener,
            CFSession.Environment environment
    ) {
        executorService.execute(() -> {
            // Quick checkout data is stored per environment, so each environment keeps its own
            // list.
            QuickCheckout quickCheckout = CFUIPersistence.getInstance().getQuickCheckoutData(environment);
            quickCheckoutListener.onDataFetched(
                    sanitiseQuickCheckout(quickCheckout, cfPaymentModes, paymentModes, cfUpiApps),
                    orderDetails,
                    cfUpiApps
            );
        });
    }

    /**
     * CARD and EMI_CARD map to CARD, and QR_CODE, UPI_INTENT and UPI_COLLECT map to UPI. Any other
     * mode maps to null.
     */
    private CFPaymentModes getCFPaymentModeFromPaymentMode(PaymentMode paymentMode) {
        switch (paymentMode) {
            case CARD:
            case EMI_CARD:
                return CARD;
            case NET_BANKING:
                return NB;
            case PAY_LATER:
                return PAY_LATER;
            case WALLET:
                return WALLET;
            case QR_CODE:
            case UPI_INTENT:
            case UPI_COLLECT:
                return UPI;
            default:
                return null;
        }
    }

    public void sendPaymentDataForQuickCheckout(PaymentInitiationData paymentInitiationData, CFSession.Environment environment) {
        // A method is stored only when the user asked to save it and the persisted transaction
        // status is SUCCESS.
        if (!paymentInitiationData.isSaveMethod() || CFPersistence.getInstance().getStatus() != TxnState.SUCCESS)
            return;
        // Card, EMI card and QR code payments are never stored here.
        if (paymentInitiationData.getPaymentMode() == PaymentMode.UPI_INTENT
                || paymentInitiationData.getPaymentMode() == PaymentMode.UPI_COLLECT
                || paymentInitiationData.getPaymentMode() == PaymentMode.NET_BANKING
                || paymentInitiationData.getPaymentMode() == PaymentMode.WALLET
                || paymentInitiationData.getPaymentMode() == PaymentMode.PAY_LATER) {
            QuickCheckout.QuickPaymentMode quickPaymentMode = new QuickCheckout.QuickPaymentMode();
            quickPaymentMode.setPaymentMode(paymentInitiationData.getPaymentMode());
            quickPaymentMode.setIconURL(paymentInitiationData.getImageURL());
            quickPaymentMode.setCode(paymentInitiationData.getCode());
            quickPaymentMode.setId(paymentInitiationData.getId());
            quickPaymentMode.setPhone(paymentInitiationData.getPhoneNo());
            quickPaymentMode.setName(paymentInitiationData.getName());
            // The stored list is read, extended and written back for the same environment.
            QuickCheckout quickCheckout = CFUIPersistence.getInstance().getQuickCheckoutData(environment);
            quickCheckout.addPaymentMode(quickPaymentMode);
            CFUIPersistence.getInstance().setQuickCheckoutData(quickCheckout, environment);
        }
    }
}
