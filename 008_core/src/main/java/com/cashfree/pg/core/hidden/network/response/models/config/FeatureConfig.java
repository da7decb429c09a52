package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;

import org.json.JSONObject;

import java.util.List;

/**
 * The merchant's feature switches and UPI app preferences. Both parts always exist; a missing
 * switch reads as false, which hides save-card and NFC and keeps the card form secure.
 */
public class FeatureConfig implements ISerializable {

    private final CFFeaturesConfig cfFeaturesConfig = new CFFeaturesConfig();
    private final PaymentModeConfig paymentModeConfig = new PaymentModeConfig();

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        cfFeaturesConfig.fromJSONObject(ConfigResponse.block(jsonObject, "features"));
        paymentModeConfig.fromJSONObject(ConfigResponse.block(jsonObject, "payment_mode_config"));
    }

    public CFFeaturesConfig getCFFeaturesConfig() {
        return cfFeaturesConfig;
    }

    public PaymentModeConfig getPaymentModeConfig() {
        return paymentModeConfig;
    }

    public static class CFFeaturesConfig implements ISerializable {

        private boolean fetchSavedCardEnabled;
        private boolean nfcCardReadEnabled;
        private boolean recordingAllowed;

        @Override
        public void fromJSONObject(JSONObject jsonObject) {
            fetchSavedCardEnabled = jsonObject.optBoolean("fetch_saved_cards");
            nfcCardReadEnabled = jsonObject.optBoolean("nfc_card_read");
            recordingAllowed = jsonObject.optBoolean("recording_allowed");
        }

        public boolean isFetchSavedCardEnabled() {
            return fetchSavedCardEnabled;
        }

        public boolean isNfcCardReadEnabled() {
            return nfcCardReadEnabled;
        }

        public boolean isRecordingAllowed() {
            return recordingAllowed;
        }
    }

    /**
     * UPI app package names: the preferred apps in order, and apps never to offer. The lists are
     * mutable, since the UI reverses the priority list in place.
     */
    public static class PaymentModeConfig implements ISerializable {

        private List<String> upiPriorityApps;
        private List<String> upiBlacklistedApps;

        @Override
        public void fromJSONObject(JSONObject jsonObject) {
            upiPriorityApps = PaymentModes.strings(jsonObject.optJSONArray("upi_priority_apps"));
            upiBlacklistedApps = PaymentModes.strings(jsonObject.optJSONArray("upi_blacklisted_apps"));
        }

        public List<String> getUpiPriorityApps() {
            return upiPriorityApps;
        }

        public List<String> getUpiBlacklistedApps() {
            return upiBlacklistedApps;
        }
    }
}
