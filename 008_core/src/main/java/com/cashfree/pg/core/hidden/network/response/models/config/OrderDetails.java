/*
 * Holds the order's id, amount and currency as read from the config's order_details object.
 */
package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONObject;

public class OrderDetails implements ISerializable {

    private String orderId;
    private double orderAmount;
    private String orderCurrency;

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        orderId = jsonObject.optString("order_id");
        // A missing or non-numeric order_amount falls back to 0 rather than NaN; a missing id or
        // currency reads as an empty string.
        orderAmount = jsonObject.optDouble("order_amount", 0);
        orderCurrency = jsonObject.optString("order_currency");
    }

    public String getOrderId() {
        return orderId;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }
}
