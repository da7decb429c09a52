package com.cashfree.pg.core.hidden.network.response;

import org.json.JSONObject;

/**
 * An object filled from a JSON answer. Missing keys leave defaults in place, so parsing never
 * throws.
 */
public interface ISerializable {
    void fromJSONObject(JSONObject jsonObject);
}
