package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONObject;

/**
 * One bank, wallet or pay-later provider. The sanitized name is not server data: the UI sets it
 * when it tidies the list for display.
 */
public class PaymentOption implements ISerializable {

    private String nick;
    private String display;
    private int code;
    private String sanitizedName;

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        nick = jsonObject.optString("nick");
        display = jsonObject.optString("display");
        code = jsonObject.optInt("code");
    }

    public String getNick() {
        return nick;
    }

    public String getDisplay() {
        return display;
    }

    public int getCode() {
        return code;
    }

    public String getSanitizedName() {
        return sanitizedName;
    }

    public void setSanitizedName(String sanitizedName) {
        this.sanitizedName = sanitizedName;
    }
}
