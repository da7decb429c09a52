/*
 * Contract for objects that can render themselves as a string map or as a JSON object.
 */
package com.cashfree.pg.base;

import java.util.Map;

import org.json.JSONObject;

public interface IConversion {
    Map<String, String> toMap();

    JSONObject toJSON();
}
