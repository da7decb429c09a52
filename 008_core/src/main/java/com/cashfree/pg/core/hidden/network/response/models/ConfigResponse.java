package com.cashfree.pg.core.hidden.network.response.models;

import com.cashfree.pg.core.hidden.network.response.ISerializable;
import com.cashfree.pg.core.hidden.network.response.models.config.Customer;
import com.cashfree.pg.core.hidden.network.response.models.config.FeatureConfig;
import com.cashfree.pg.core.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentModes;

import org.json.JSONObject;

/*
 * The checkout config of one order, as the config endpoint answers it (a JSON object):
 *
 * {
 *   "order_details": {"order_id": "order_1", "order_amount": 100.5, "order_currency": "INR"},
 *   "merchant_info": {"merchant_name": "Shop", "merchant_logo": "https://host/logo.png"},
 *   "customer_details": {"customer_phone": "9999999999"},
 *   "payment_modes": {
 *     "card": ["visa", "mastercard"],
 *     "upi": ["intent", "collect", "qrcode"],
 *     "net_banking": [{"nick": "sbi", "display": "State Bank Of India", "code": 3044}],
 *     "wallet": [{"nick": "phonepe", "display": "PhonePe", "code": 4009}],
 *     "pay_later": [{"nick": "simpl", "display": "Simpl", "code": 4502}],
 *     "emi": [{"nick": "hdfc", "name": "HDFC Bank EMI", "schemes": [
 *         {"months": 3, "interest": 13.0, "emi_amount": 34.2, "total_amount": 102.6}]}],
 *     "paypal": ["paypal"]
 *   },
 *   "feature_config": {
 *     "features": {"fetch_saved_cards": true, "nfc_card_read": true, "recording_allowed": false},
 *     "payment_mode_config": {"upi_priority_apps": ["com.phonepe.app"],
 *                             "upi_blacklisted_apps": []}
 *   }
 * }
 *
 * Only the modes enabled for the order carry entries; a missing or empty list means the mode
 * is not offered. "card" names the accepted networks and "paypal" is non-empty when PayPal is
 * offered. "upi" names the UPI flows: "collect" enables UPI ID collect and "qrcode" the QR
 * tile; any entry offers UPI. A missing "payment_modes" block means nothing is enabled. Missing
 * fields read as empty strings, 0 or false.
 */
public class ConfigResponse implements ISerializable {

    private PaymentModes paymentModes;
    private final OrderDetails orderDetails = new OrderDetails();
    private final MerchantInfo merchantInfo = new MerchantInfo();
    private final Customer customerDetails = new Customer();
    private final FeatureConfig featureConfig = new FeatureConfig();

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        JSONObject modes = jsonObject.optJSONObject("payment_modes");
        if (modes != null) {
            paymentModes = new PaymentModes();
            paymentModes.fromJSONObject(modes);
        }
        // The other blocks always exist, so the UI can read them unchecked.
        orderDetails.fromJSONObject(block(jsonObject, "order_details"));
        merchantInfo.fromJSONObject(block(jsonObject, "merchant_info"));
        customerDetails.fromJSONObject(block(jsonObject, "customer_details"));
        featureConfig.fromJSONObject(block(jsonObject, "feature_config"));
    }

    /**
     * A missing block reads as an empty object, so its model keeps its defaults.
     */
    public static JSONObject block(JSONObject jsonObject, String key) {
        JSONObject block = jsonObject.optJSONObject(key);
        return block != null ? block : new JSONObject();
    }

    public PaymentModes getPaymentModes() {
        return paymentModes;
    }

    public OrderDetails getOrderDetails() {
        return orderDetails;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    public Customer getCustomerDetails() {
        return customerDetails;
    }

    public FeatureConfig getFeatureConfig() {
        return featureConfig;
    }
}
