/*
 * Loads the checkout configuration and the saved cards for the drop checkout screens. Each
 * core-library listener is wrapped so that a failure is logged as an analytics event before it
 * reaches the caller's listener. getConfigData reads the merchant's enabled modes from
 * CFUIPersistence and asks ConfigRepo for the config. On success it drops modes that have no
 * options, rewrites the net banking and pay later lists in place, then hands back the response and
 * the surviving modes. Saved-card fetch and delete go straight to CFCorePaymentGatewayService with
 * the payment's session, and clear cancels both repos.
 */
package com.cashfree.pg.ui.hidden.dao;

import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.CARD;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.EMI;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.NB;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.PAYPAL;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.PAY_LATER;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.UPI;
import static com.cashfree.pg.core.hidden.utils.CFPaymentModes.WALLET;

import androidx.annotation.Nullable;

import com.cashfree.pg.core.api.CFCorePaymentGatewayService;
import com.cashfree.pg.core.api.card.vault.DeleteSavedCardResponse;
import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.IConfigResponseListener;
import com.cashfree.pg.core.hidden.network.ISavedCardDeleteResponseListener;
import com.cashfree.pg.core.hidden.network.ISavedCardsResponseListener;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.core.hidden.repo.ConfigRepo;
import com.cashfree.pg.core.hidden.repo.ReconRepo;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.utils.Constants;
import com.cashfree.pg.ui.hidden.utils.ConversionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class NativeCheckoutDAO {

    /**
     * Runs the config request in getConfigData and is cancelled by clear.
     */
    private final ConfigRepo configRepo;

    /**
     * Created here and cancelled by clear together with configRepo.
     */
    private final ReconRepo reconRepo;

    /**
     * Both repos share the same executor and network checks, so their work runs on the caller's
     * executor.
     */
    public NativeCheckoutDAO(ExecutorService executorService, INetworkChecks networkChecks) {
        configRepo = new ConfigRepo(executorService, networkChecks);
        reconRepo = new ReconRepo(executorService, networkChecks);
    }

    public void getConfigData(CFDropCheckoutPayment cfDropCheckoutPayment, ConfigResponseListener configResponseListener) {

        // A LinkedHashSet keeps the merchant's order and is mutated later inside the success
        // callback. For example, with CARD, UPI and NB enabled and no net banking options
        // returned, the listener receives [CARD, UPI].
        LinkedHashSet<CFPaymentModes> cfPaymentModes = ConversionUtils.getCFPaymentModes(
                CFUIPersistence.getInstance().getCheckoutPayment().getCfuiPaymentModes().getEnabledPaymentModes()
        );

        IConfigResponseListener iConfigResponseListener = new IConfigResponseListener() {
            @Override
            public void onSuccess(ConfigResponse configResponse) {
                // A config without payment modes is routed through this listener's own onFailure,
                // so it is also logged as cfevent_payment_initiation_error.
                if (configResponse.getPaymentModes() == null) {
                    onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse("no payment_modes are enabled.")));
                    return;
                }
                // Removal runs before the transform, so transformResponse only rewrites lists for
                // modes that survived.
                removeEmptyPaymentModes(configResponse, cfPaymentModes);
                transformResponse(configResponse, cfPaymentModes);
                configResponseListener.onSuccess(configResponse, new ArrayList<>(cfPaymentModes));
            }

            @Override
            public void onFailure(CFErrorResponse cfErrorResponse) {
                sendEventToAnalytics(UserEvents.cfevent_payment_initiation_error, cfErrorResponse);
                configResponseListener.onFailure(cfErrorResponse);
            }
        };

        // The repo must be told which modes to request before getConfigData is called, because the
        // fetch uses that setting.
        configRepo.setPaymentModes(ConversionUtils.getEnableModes(cfPaymentModes));
        configRepo.getConfigData(cfDropCheckoutPayment, iConfigResponseListener);
    }

    public void getSavedCards(
            CFDropCheckoutPayment cfDropCheckoutPayment,
            FetchSavedCardsResponseListener savedCardsResponseListener
    ) {

        ISavedCardsResponseListener iSavedCardsResponseListener = new ISavedCardsResponseListener() {
            @Override
            public void onSuccess(SavedCardsResponse savedCards) {
                savedCardsResponseListener.onSavedCardsFetchSuccess(savedCards);
            }

            @Override
            public void onFailure(CFErrorResponse cfErrorResponse) {
                sendEventToAnalytics(UserEvents.cfevent_saved_card_fetch_error, cfErrorResponse);
                savedCardsResponseListener.onSavedCardsFetchFailure(cfErrorResponse);
            }
        };

        CFCorePaymentGatewayService.getInstance().fetchSavedCards(cfDropCheckoutPayment.getCfSession(), iSavedCardsResponseListener);
    }

    /**
     * When the error is null, an event with an empty map is still sent; the listener interfaces
     * mark failures as nullable.
     */
    private void sendEventToAnalytics(UserEvents event, CFErrorResponse cfErrorResponse) {
        HashMap<String, String> eventMap = new HashMap<>();
        if(cfErrorResponse != null){
            eventMap.put("error_code", cfErrorResponse.getCode());
            eventMap.put("error_message", cfErrorResponse.getMessage());
        }
        AnalyticsUtil.addEvent(event, eventMap);
    }

    public void deleteSavedCard(CFDropCheckoutPayment dropCheckoutPayment, String instrumentID, DeleteSavedCardResponseListener cardDeleteResponseListener) {

        ISavedCardDeleteResponseListener deleteResponseListener = new ISavedCardDeleteResponseListener() {
            @Override
            public void onSuccess(DeleteSavedCardResponse deleteResponse) {
                cardDeleteResponseListener.onSavedCardDeleteSuccess(deleteResponse);
            }

            @Override
            public void onFailure(CFErrorResponse cfErrorResponse) {
                sendEventToAnalytics(UserEvents.cfevent_saved_card_delete_error, cfErrorResponse);
                cardDeleteResponseListener.onSavedCardDeleteFailure(cfErrorResponse);
            }
        };

        CFCorePaymentGatewayService.getInstance().deleteSavedCard(dropCheckoutPayment.getCfSession(), instrumentID, deleteResponseListener);
    }

    /**
     * onSuccess receives the response after its lists were rewritten in place, together with the
     * surviving modes in the merchant's order.
     */
    public interface ConfigResponseListener {
        void onSuccess(ConfigResponse configResponse, List<CFPaymentModes> cfPaymentModesList);

        void onFailure(@Nullable CFErrorResponse cfErrorResponse);
    }

    public interface FetchSavedCardsResponseListener {
        void onSavedCardsFetchSuccess(SavedCardsResponse savedCards);

        void onSavedCardsFetchFailure(@Nullable CFErrorResponse cfErrorResponse);
    }

    public interface DeleteSavedCardResponseListener {
        void onSavedCardDeleteSuccess(DeleteSavedCardResponse deleteResponse);

        void onSavedCardDeleteFailure(@Nullable CFErrorResponse cfErrorResponse);
    }

    /**
     * A mode is removed only when it is enabled and the server returned an empty option list for
     * it; modes not checked here always stay in the set.
     */
    private void removeEmptyPaymentModes(ConfigResponse configResponse, LinkedHashSet<CFPaymentModes> cfPaymentModes) {
        PaymentModes paymentModes = configResponse.getPaymentModes();

        if (cfPaymentModes.contains(CARD)
                && paymentModes.getCard().isEmpty()) {
            cfPaymentModes.remove(CARD);
        }

        if (cfPaymentModes.contains(NB)
                && paymentModes.getNetBanking().isEmpty()) {
            cfPaymentModes.remove(NB);

        }

        if (cfPaymentModes.contains(WALLET)
                && paymentModes.getWallet().isEmpty()) {
            cfPaymentModes.remove(WALLET);

        }

        if (cfPaymentModes.contains(PAY_LATER)
                && paymentModes.getPayLater().isEmpty()) {
            cfPaymentModes.remove(PAY_LATER);

        }

        if (cfPaymentModes.contains(UPI)
                && paymentModes.getUpi().isEmpty()) {
            cfPaymentModes.remove(UPI);

        }

        if (cfPaymentModes.contains(EMI)
                && paymentModes.getEMI().isEmpty()) {
            cfPaymentModes.remove(EMI);

        }

        if (cfPaymentModes.contains(PAYPAL)
                && paymentModes.getPaypal().isEmpty()) {
            cfPaymentModes.remove(PAYPAL);

        }
    }

    /**
     * Only the NB and PAY_LATER option lists are rewritten. Because the lists are changed in
     * place, the same ConfigResponse object carries the changes back to the caller.
     */
    public void transformResponse(ConfigResponse configResponse, Set<CFPaymentModes> cfPaymentModes) {
        if (cfPaymentModes.contains(NB)) {
            transformNB(configResponse);
        }

        if (cfPaymentModes.contains(PAY_LATER)) {
            transformPayLater(configResponse);
        }
    }

    private void transformPayLater(ConfigResponse configResponse) {
        List<PaymentOption> initialPLList = configResponse.getPaymentModes().getPayLater();
        // Removals go to a copy because removing from the list being iterated would throw
        // ConcurrentModificationException.
        List<PaymentOption> initialPLListCopy = new ArrayList<>(initialPLList);
        for (PaymentOption paymentOption :
                initialPLList) {
            // Options with nick "epaylater" are dropped entirely and get no sanitized name.
            if (paymentOption.getNick().equals("epaylater")) {
                initialPLListCopy.remove(paymentOption);
                continue;
            }

            String[] words = paymentOption.getDisplay().split(" ");

            // A trailing "PayLater" word is stripped, so "Simpl PayLater" becomes "Simpl". The
            // length check keeps a lone "PayLater" as it is.
            if (words.length > 1 && words[words.length - 1].equalsIgnoreCase("paylater")) {
                StringBuilder sanitizedName = new StringBuilder();
                for (int i = 0; i < words.length - 1; i++) {
                    if (i != 0)
                        sanitizedName.append(" ");
                    sanitizedName.append(words[i]);
                }
                paymentOption.setSanitizedName(sanitizedName.toString());

            } else if (words.length > 2 && words[words.length - 2].equalsIgnoreCase("pay") && words[words.length - 1].equalsIgnoreCase("later")) {
                // A trailing "Pay Later" is stripped, so "LazyPay Pay Later" becomes "LazyPay". At
                // least three words are required, so "Pay Later" alone falls through to the
                // display name.
                StringBuilder sanitizedName = new StringBuilder();
                for (int i = 0; i < words.length - 2; i++) {
                    if (i != 0)
                        sanitizedName.append(" ");
                    sanitizedName.append(words[i]);
                }
                paymentOption.setSanitizedName(sanitizedName.toString());
            } else
                paymentOption.setSanitizedName(paymentOption.getDisplay());
        }

        // The filtered copy is written back into the same list object so the response keeps the
        // result.
        initialPLList.clear();
        initialPLList.addAll(initialPLListCopy);
    }

    /**
     * Banks whose nick is a key of Constants.nbBankNames come first, in server order, named from
     * that map. All other banks follow, sorted by sanitized name.
     */
    private void transformNB(ConfigResponse configResponse) {
        List<PaymentOption> initialNBList = configResponse.getPaymentModes().getNetBanking();
        List<PaymentOption> initialNBListCopy = new ArrayList<>(initialNBList);
        Map<String, String> priorityBanksMap = Constants.nbBankNames;
        ArrayList<PaymentOption> finalNBList = new ArrayList<>();


        for (PaymentOption paymentOption :
                initialNBList) {
            // Priority banks take their name from the map and skip suffix stripping. They are
            // added in server order ahead of all others.
            if (priorityBanksMap.containsKey(paymentOption.getNick())) {
                paymentOption.setSanitizedName(priorityBanksMap.get(paymentOption.getNick()));
                finalNBList.add(paymentOption);
                initialNBListCopy.remove(paymentOption);
            } else {
                String[] words = paymentOption.getDisplay().split(" ");
                // A trailing "Bank" word is stripped, so "Axis Bank" becomes "Axis". A single
                // word, even "Bank", keeps the display name.
                if (words.length != 1 && words[words.length - 1].equalsIgnoreCase("bank")) {
                    StringBuilder sanitizedName = new StringBuilder();
                    for (int i = 0; i < words.length - 1; i++) {
                        if (i != 0)
                            sanitizedName.append(" ");
                        sanitizedName.append(words[i]);
                    }
                    paymentOption.setSanitizedName(sanitizedName.toString());
                } else
                    paymentOption.setSanitizedName(paymentOption.getDisplay());
            }
        }

        // String.compareTo is case-sensitive, so names starting with uppercase letters sort before
        // lowercase ones. Priority banks are not part of this sort.
        Collections.sort(initialNBListCopy, (val1, val2) ->
                val1.getSanitizedName().compareTo(val2.getSanitizedName())
        );

        finalNBList.addAll(initialNBListCopy);

        initialNBList.clear();
        initialNBList.addAll(finalNBList);
    }

    /**
     * Only the repo requests are cancelled. Saved-card fetch and delete go through
     * CFCorePaymentGatewayService and are not affected.
     */
    public void clear() {
        configRepo.cancel();
        reconRepo.cancel();
    }

    /**
     * This is the same persisted payment that getConfigData reads the enabled modes from.
     */
    public CFDropCheckoutPayment getCFNativeCheckoutPayment() {
        return CFUIPersistence.getInstance().getCheckoutPayment();
    }
}
