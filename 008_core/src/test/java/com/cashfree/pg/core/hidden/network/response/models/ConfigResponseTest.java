/*
 * Robolectric unit tests that parse JSON into the config and saved-card models and check what the
 * getters return. Each test builds a fresh ConfigResponse or SavedCardsResponse, calls
 * fromJSONObject, then reads the result, so only the constant SAMPLE string is shared between
 * tests. Together they pin down the defaults for absent blocks, that payment-mode lists can be
 * changed in place, the order and identity of EMI rows, the on/off flag for the EMI card row, and
 * that a second parse replaces saved cards.
 */
package com.cashfree.pg.core.hidden.network.response.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.core.hidden.network.response.models.config.EmiOption;
import com.cashfree.pg.core.hidden.network.response.models.config.FeatureConfig;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EMIViewType;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiDetailInfo;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiPaymentOption;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiPlan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigResponseTest {

    /**
     * The upi list has intent and qrcode but no collect entry, so collect must read false and QR
     * true. Net banking has two banks so an index can check order, and the one EMI bank has a
     * 3-month and a 6-month scheme. The features block has no recording key and
     * payment_mode_config has no blacklist, so both of those read their defaults.
     */
    private static final String SAMPLE = "{"
            + "\"order_details\": {\"order_id\": \"order_1\", \"order_amount\": 100.5, \"order_currency\": \"INR\"},"
            + "\"merchant_info\": {\"merchant_name\": \"Shop\", \"merchant_logo\": \"https://host/logo.png\"},"
            + "\"customer_details\": {\"customer_phone\": \"9999999999\"},"
            + "\"payment_modes\": {\"card\": [\"visa\"], \"upi\": [\"intent\", \"qrcode\"],"
            + "  \"net_banking\": [{\"nick\": \"sbi\", \"display\": \"State Bank Of India\", \"code\": 3044},"
            + "                  {\"nick\": \"hdfc\", \"display\": \"HDFC Bank\", \"code\": 3021}],"
            + "  \"pay_later\": [{\"nick\": \"simpl\", \"display\": \"Simpl\", \"code\": 4502}],"
            + "  \"emi\": [{\"nick\": \"hdfc\", \"name\": \"HDFC Bank EMI\", \"schemes\": ["
            + "      {\"months\": 3, \"interest\": 13.0, \"emi_amount\": 34.2, \"total_amount\": 102.6},"
            + "      {\"months\": 6, \"interest\": 14.0, \"emi_amount\": 17.5, \"total_amount\": 105.0}]}]},"
            + "\"feature_config\": {\"features\": {\"fetch_saved_cards\": true, \"nfc_card_read\": true},"
            + "  \"payment_mode_config\": {\"upi_priority_apps\": [\"com.phonepe.app\", \"net.one97.paytm\"]}}"
            + "}";

    @Test
    public void fullConfigIsReadIntoTheModels() throws Exception {
        ConfigResponse config = new ConfigResponse();
        config.fromJSONObject(new JSONObject(SAMPLE));

        assertEquals("order_1", config.getOrderDetails().getOrderId());
        // A delta of 0 demands exactly the double 100.5 from the JSON, with no rounding.
        assertEquals(100.5, config.getOrderDetails().getOrderAmount(), 0);
        assertEquals("INR", config.getOrderDetails().getOrderCurrency());
        assertEquals("Shop", config.getMerchantInfo().getMerchantName());
        assertEquals("https://host/logo.png", config.getMerchantInfo().getMerchantLogo());
        assertEquals("9999999999", config.getCustomerDetails().getPhone());

        PaymentModes modes = config.getPaymentModes();
        assertEquals(List.of("visa"), modes.getCard());
        // Collect is absent from the upi array ["intent", "qrcode"], so it reads disabled while
        // the QR mode reads enabled.
        assertFalse(modes.isUPICollectEnable());
        assertTrue(modes.isUPIQRModeEnable());
        List<PaymentOption> banks = modes.getNetBanking();
        assertEquals(2, banks.size());
        // Index 1 is hdfc, the second bank in the JSON, so the parsed list keeps the JSON order.
        assertEquals("hdfc", banks.get(1).getNick());
        assertEquals("HDFC Bank", banks.get(1).getDisplay());
        assertEquals(3021, banks.get(1).getCode());
        assertEquals("simpl", modes.getPayLater().get(0).getNick());
        // Modes the order does not offer are empty, and the UI may refill lists in place.
        assertTrue(modes.getWallet().isEmpty());
        assertTrue(modes.getPaypal().isEmpty());
        // Clearing the list that getNetBanking returned empties what getNetBanking returns next,
        // so the getter hands out the model's own mutable list.
        banks.clear();
        assertTrue(modes.getNetBanking().isEmpty());

        EmiOption bank = modes.getEMI().get(0);
        assertEquals("HDFC Bank EMI", bank.getName());
        // Index 1 is the 6-month scheme: 14.0 interest, 17.5 per month and 105.0 in total, each
        // compared exactly.
        assertEquals(6, bank.getSchemes().get(1).getMonths());
        assertEquals(14.0, bank.getSchemes().get(1).getInterest(), 0);
        assertEquals(17.5, bank.getSchemes().get(1).getEmiAmount(), 0);
        assertEquals(105.0, bank.getSchemes().get(1).getTotalAmount(), 0);

        FeatureConfig features = config.getFeatureConfig();
        assertTrue(features.getCFFeaturesConfig().isFetchSavedCardEnabled());
        assertTrue(features.getCFFeaturesConfig().isNfcCardReadEnabled());
        // SAMPLE sets no recording flag, so false here is the default.
        assertFalse(features.getCFFeaturesConfig().isRecordingAllowed());
        assertEquals(List.of("com.phonepe.app", "net.one97.paytm"), features.getPaymentModeConfig().getUpiPriorityApps());
        // With no blacklist key in payment_mode_config, the result is an empty list, not null.
        assertTrue(features.getPaymentModeConfig().getUpiBlacklistedApps().isEmpty());
    }

    @Test
    public void missingBlocksGiveNoModesAndSafeDefaults() throws Exception {
        ConfigResponse config = new ConfigResponse();
        // Only order_details is present, so every other block falls back to its default.
        config.fromJSONObject(new JSONObject("{\"order_details\": {\"order_id\": \"order_2\"}}"));

        // An absent payment_modes block leaves the modes null rather than empty, so callers must
        // check for null.
        assertNull(config.getPaymentModes());
        assertEquals("order_2", config.getOrderDetails().getOrderId());
        // The merchant and customer blocks are absent but their getters still return objects,
        // whose strings default to empty.
        assertEquals("", config.getMerchantInfo().getMerchantLogo());
        assertEquals("", config.getCustomerDetails().getPhone());
        // No features block: save-card and NFC off, and the card form stays secure.
        assertFalse(config.getFeatureConfig().getCFFeaturesConfig().isFetchSavedCardEnabled());
        assertFalse(config.getFeatureConfig().getCFFeaturesConfig().isNfcCardReadEnabled());
        assertFalse(config.getFeatureConfig().getCFFeaturesConfig().isRecordingAllowed());
        // With no payment_mode_config, the priority apps come back as an empty list, not null.
        assertTrue(config.getFeatureConfig().getPaymentModeConfig().getUpiPriorityApps().isEmpty());
    }

    @Test
    public void emiRowsFollowSchemeOrderAndCardRowIsHandedOutOncePerBind() throws Exception {
        ConfigResponse config = new ConfigResponse();
        config.fromJSONObject(new JSONObject(SAMPLE));
        EmiOption bank = config.getPaymentModes().getEMI().get(0);
        // The option is built from the first EMI bank, HDFC Bank EMI, with its two schemes.
        EmiPaymentOption option = new EmiPaymentOption(bank, false);

        List<EmiDetailInfo> rows = option.getEmiDetailInfo();
        assertEquals(2, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(EMIViewType.EMIPlan, rows.get(i).getEmiViewType());
            // assertSame shows that row i wraps the very scheme object at index i, so the rows are
            // neither copied nor reordered.
            assertSame(bank.getSchemes().get(i), ((EmiPlan) rows.get(i).getEmiInfo()).getScheme());
        }

        // The card-row flag starts false, getEmiDetailInfoForCard sets it, and only
        // resetEmiCardDetailViewAddedFlag clears it again.
        assertFalse(option.isEmiCardDetailViewAdded());
        assertEquals(EMIViewType.EMICard, option.getEmiDetailInfoForCard().getEmiViewType());
        assertTrue(option.isEmiCardDetailViewAdded());
        option.resetEmiCardDetailViewAddedFlag();
        assertFalse(option.isEmiCardDetailViewAdded());
    }

    @Test
    public void savedCardsAreReadInOrder() throws Exception {
        SavedCardsResponse response = new SavedCardsResponse();
        response.fromJSONObject(new JSONObject("{\"saved_cards\": ["
                + "{\"instrument_id\": \"ins_1\", \"instrument_display\": \"XXXX XXXX XXXX 1111\"},"
                + "{\"instrument_id\": \"ins_2\", \"instrument_display\": \"XXXX XXXX XXXX 0004\"}]}"));

        // Two entries in saved_cards give an array of two, in JSON order.
        assertEquals(2, response.getSavedCards().length);
        assertEquals("ins_2", response.getSavedCards()[1].getInstrumentID());
        assertEquals("XXXX XXXX XXXX 1111", response.getSavedCards()[0].getInstrumentDisplay());

        // A second parse with no saved_cards key replaces the two cards with an empty array rather
        // than keeping them or leaving null.
        response.fromJSONObject(new JSONObject("{}"));
        assertEquals(0, response.getSavedCards().length);
    }
}
