package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONObject;

/**
 * An empty logo URL means the merchant has no logo and the UI draws a placeholder.
 */
public class MerchantInfo implements ISerializable {

    private String merchantName;
    private String merchantLogo;

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        merchantName = jsonObject.optString("merchant_name");
        merchantLogo = jsonObject.optString("merchant_logo");
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantLogo() {
        return merchantLogo;
    }
}
