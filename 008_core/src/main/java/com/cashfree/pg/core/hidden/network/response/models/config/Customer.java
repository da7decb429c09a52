/*
 * Reads the customer's phone number from the config's customer_details object; a missing
 * customer_phone key leaves an empty string rather than null.
 */
package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONObject;

public class Customer implements ISerializable {

    private String phone;

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        phone = jsonObject.optString("customer_phone");
    }

    public String getPhone() {
        return phone;
    }
}
