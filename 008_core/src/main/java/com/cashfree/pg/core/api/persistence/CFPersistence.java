/*
 * A process-wide singleton over the "cf_core_session" preferences store that keeps one payment
 * attempt's session, order, environment, transaction ID and status, plus an install-wide user ID
 * and the user's chosen method. initialize must run before any getInstance caller uses the result;
 * calling it again replaces the instance with one over the same store name. Enums are written by
 * constant name and read back with valueOf, and the initiation data is written as one JSON string.
 */
package com.cashfree.pg.core.api.persistence;

import android.content.Context;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.persistence.CFPreferences;
import com.cashfree.pg.base.persistence.IPreferences;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core's payment state, kept in preferences so a new activity instance reads the same
 * attempt. The preferences give "" for a missing key; getters that return objects give null.
 */
public class CFPersistence {

    private static final String TAG = "CFPersistence";
    private static CFPersistence INSTANCE;

    private static final String PAYMENT_TRACKING_ID = "payment_tracking_id";
    private static final String ORDER_ID = "order_id";
    private static final String PAYMENT_SESSION_ID = "payment_session_id";
    private static final String ENVIRONMENT = "environment";
    private static final String TXN_ID = "txn_id";
    private static final String TXN_STATUS = "txn_status";
    private static final String USER_ID = "user_id";
    private static final String PAYMENT_INITIATION_DATA = "payment_initiation_data";

    private final IPreferences preferences;

    private CFPersistence(Context context) {
        preferences = new CFPreferences(context, "cf_core_session").getPreferences();
    }

    /**
     * Returns null until initialize has run.
     */
    public static CFPersistence getInstance() {
        return INSTANCE;
    }

    public static synchronized void initialize(Context context) {
        INSTANCE = new CFPersistence(context);
    }

    public void storePaymentTrackingID(String trackingID) {
        preferences.putString(PAYMENT_TRACKING_ID, trackingID);
    }

    public void storeOrderId(String orderId) {
        preferences.putString(ORDER_ID, orderId);
    }

    public void storePaymentSessionID(String paymentSessionID) {
        preferences.putString(PAYMENT_SESSION_ID, paymentSessionID);
    }

    public String getPaymentSessionID() {
        return preferences.getString(PAYMENT_SESSION_ID);
    }

    public void setEnvironment(CFSession.Environment environment) {
        // Stored by constant name, so renaming an Environment constant leaves older stored values
        // unreadable by getEnvironment.
        preferences.putString(ENVIRONMENT, environment.name());
    }

    public CFSession.Environment getEnvironment() {
        String environment = preferences.getString(ENVIRONMENT);
        // An empty string means never set and maps to null; any other value must match a constant
        // name exactly, or valueOf throws IllegalArgumentException.
        return environment.isEmpty() ? null : CFSession.Environment.valueOf(environment);
    }

    /**
     * The backend's ID for the current payment attempt.
     */
    public void storeTxnID(String txnID) {
        preferences.putString(TXN_ID, txnID);
    }

    public String getTxnID() {
        return preferences.getString(TXN_ID);
    }

    /**
     * Ends the attempt. The status stays, because quick checkout reads it after this.
     */
    public void clearTxnID() {
        preferences.clearKey(TXN_ID);
    }

    public void setStatus(TxnState txnState) {
        preferences.putString(TXN_STATUS, txnState.name());
    }

    public TxnState getStatus() {
        String status = preferences.getString(TXN_STATUS);
        // Same empty-means-null rule as getEnvironment; for example a stored "FAILED" reads back
        // as TxnState.FAILED.
        return status.isEmpty() ? null : TxnState.valueOf(status);
    }

    /**
     * A random ID made on first use and kept for the install; analytics reports it as the user.
     */
    public String getUserID() {
        String userID = preferences.getString(USER_ID);
        // The first call stores a new random UUID; later calls return that stored value for as
        // long as the key stays in the store.
        if (userID.isEmpty()) {
            userID = UUID.randomUUID().toString();
            preferences.putString(USER_ID, userID);
        }
        return userID;
    }

    public void setPaymentInitiationData(PaymentInitiationData data) {
        try {
            // putOpt skips null values, so an unset field leaves no key at all, and the reader's
            // optString fallback turns that back into null.
            JSONObject json = new JSONObject()
                    .put("paymentMode", data.getPaymentMode().name())
                    .putOpt("name", data.getName())
                    .putOpt("id", data.getId())
                    .put("code", data.getCode())
                    .putOpt("phoneNo", data.getPhoneNo())
                    .putOpt("imageURL", data.getImageURL())
                    .putOpt("imageRawData", data.getImageRawData())
                    .put("saveMethod", data.isSaveMethod());
            preferences.putString(PAYMENT_INITIATION_DATA, json.toString());
        } catch (JSONException e) {
            // On a JSON error nothing is written, so the store keeps whatever data the previous
            // call saved.
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }
    }

    /**
     * Null when nothing was stored or the stored data cannot be read.
     */
    public PaymentInitiationData getPaymentInitiationData() {
        try {
            // With nothing stored the string is empty, which JSONObject rejects with a
            // JSONException, so the catch below returns null.
            JSONObject json = new JSONObject(preferences.getString(PAYMENT_INITIATION_DATA));
            PaymentInitiationData data = new PaymentInitiationData(PaymentMode.valueOf(json.getString("paymentMode")));
            data.setName(json.optString("name", null));
            data.setId(json.optString("id", null));
            // optInt and optBoolean fall back to 0 and false, the same values a fresh
            // PaymentInitiationData holds for code and saveMethod.
            data.setCode(json.optInt("code"));
            data.setPhoneNo(json.optString("phoneNo", null));
            data.setImageURL(json.optString("imageURL", null));
            data.setImageRawData(json.optString("imageRawData", null));
            data.setSaveMethod(json.optBoolean("saveMethod"));
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
