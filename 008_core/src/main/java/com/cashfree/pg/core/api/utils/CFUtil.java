package com.cashfree.pg.core.api.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Error factories. The get*Response methods give the JSON form a backend error has (status,
 * message, code); getResponseFromError turns that form into a CFErrorResponse.
 */
public class CFUtil {

    public static CFErrorResponse getResponseFromError(JSONObject error) {
        // Missing keys read as "", so a response built from any error has a non-null message.
        return new CFErrorResponse(error.optString("status"), error.optString("message"), error.optString("code"));
    }

    public static JSONObject getFailedResponse(String message) {
        return getResponse(message, "payment_failed");
    }

    /**
     * The code matches the UI's action_cancelled, so an attempt the user abandoned reads as
     * cancelled.
     */
    public static JSONObject getCancelledResponse() {
        return getResponse("payment has been cancelled.", "action_cancelled");
    }

    public static JSONObject getOrderIDMismatch() {
        return getResponse("order_id in the session does not match the order.", "order_id_mismatch");
    }

    public static JSONObject getExpiredResponse() {
        return getResponse("order has expired.", "order_expired");
    }

    public static CFErrorResponse getErrorForNoPaymentMode(String modeName) {
        return getResponseFromError(getResponse(modeName + " is not available for this order.", "payment_mode_unavailable"));
    }

    /**
     * The same session and environment always give the same ID.
     */
    public static String getRequestId(String paymentSessionID, String environmentName) {
        return UUID.nameUUIDFromBytes((environmentName + ":" + paymentSessionID).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static JSONObject getResponse(String message, String code) {
        Map<String, String> response = new HashMap<>();
        response.put("status", "FAILED");
        response.put("message", message);
        response.put("code", code);
        return new JSONObject(response);
    }
}
