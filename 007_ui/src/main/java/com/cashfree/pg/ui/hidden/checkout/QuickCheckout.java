/*
 * Keeps a short, most-recent-first list of payment options for quick checkout and converts it to
 * and from JSON under the key quickCheckout. addPaymentMode moves an option matched by code to the
 * front and trims the list to two entries. fromJSONObject replaces the whole list from stored
 * JSON, skipping entries that fail to parse. QuickPaymentMode carries one option's display data
 * and payment mode, writing optional fields only when set.
 */
package com.cashfree.pg.ui.hidden.checkout;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.hidden.network.response.ISerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickCheckout implements ISerializable, IConversion {

    /**
     * This cap is applied by addPaymentMode only; a list loaded by fromJSONObject keeps every
     * parsed entry.
     */
    private final int quickCheckoutSize = 2;
    private List<QuickPaymentMode> quickPaymentModes = new ArrayList<>();

    public QuickCheckout() {
    }

    /**
     * Flattens to a single entry whose value is the JSON array text, e.g.
     * {quickCheckout=[{...},{...}]}; an empty list gives "[]".
     */
    public Map<String, String> toMap() {
        Map<String, String> hashMap = new HashMap<>();
        JSONArray quickPaymentModeJsonArray = new JSONArray();

        for (QuickPaymentMode quickPaymentMode : quickPaymentModes) {
            quickPaymentModeJsonArray.put(quickPaymentMode.toJSON());
        }

        hashMap.put("quickCheckout", quickPaymentModeJsonArray.toString());
        return hashMap;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        JSONArray quickPaymentModeJsonArray = new JSONArray();

        try {
            for (QuickPaymentMode quickPaymentMode : quickPaymentModes) {
                quickPaymentModeJsonArray.put(quickPaymentMode.toJSON());
            }

            jsonObject.put("quickCheckout", quickPaymentModeJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Always replaces the current list, so a missing quickCheckout key or a non-array value leaves
     * it empty.
     */
    public void fromJSONObject(JSONObject jsonObject) {
        List<QuickPaymentMode> quickPaymentModeList = new ArrayList<>();

        try {
            if (jsonObject.has("quickCheckout")) {
                JSONArray quickPaymentModeJSONArray = jsonObject.getJSONArray("quickCheckout");

                for (int index = 0; index < quickPaymentModeJSONArray.length(); index++) {
                    // A bad entry, such as one lacking paymentMode or naming an unknown
                    // PaymentMode, is logged and skipped while the rest still load.
                    try {
                        QuickPaymentMode quickPaymentMode = QuickPaymentMode.fromJSONObject(
                                quickPaymentModeJSONArray.getJSONObject(index)
                        );
                        quickPaymentModeList.add(quickPaymentMode);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.quickPaymentModes = quickPaymentModeList;
    }

    /**
     * Returns the live list; addPaymentMode and fromJSONObject swap in a new list, so a reference
     * taken earlier stops tracking changes.
     */
    public final List<QuickPaymentMode> getQuickPaymentModes() {
        return quickPaymentModes;
    }

    /**
     * Null is ignored. Example with cap 2: [A(code 1), B(code 2)] plus C(code 3) becomes [C, A, B]
     * and is trimmed to [C, A]; adding another code 1 to [C, A] removes A and gives [code 1, C].
     */
    public void addPaymentMode(QuickPaymentMode quickPaymentMode) {
        if (quickPaymentMode == null) {
            return;
        }

        // Remove the payment mode if already present so it is re-added at the front
        QuickPaymentMode existingPaymentMode = getPaymentMode(quickPaymentMode);
        if (existingPaymentMode != null){
            quickPaymentModes.remove(existingPaymentMode);
        }
        // Add quick pay option in the list
        this.quickPaymentModes.add(0, quickPaymentMode);

        int toIndex = Math.min(this.quickPaymentModes.size(), quickCheckoutSize);
        // Copies the sublist so the field no longer aliases the longer list it was cut from.
        this.quickPaymentModes = new ArrayList<>(this.quickPaymentModes.subList(0, toIndex));
    }

    /**
     * Matches on code only and returns the first entry with the same code; other fields may
     * differ.
     */
    private QuickPaymentMode getPaymentMode(QuickPaymentMode quickPaymentMode) {
        for (QuickPaymentMode paymentMode : quickPaymentModes) {
            if (quickPaymentMode == null || quickPaymentMode.code != paymentMode.code) {
                continue;
            }

            return paymentMode;
        }

        return null;
    }

    public static class QuickPaymentMode implements IConversion {
        private String iconURL;
        private String name;
        private String id;
        /**
         * Zero is the unset value: toMap and toJSON omit it, and fromJSONObject leaves it at zero
         * when absent.
         */
        private int code;
        private String phone;
        private PaymentMode paymentMode;
        private String base64Icon;

        public QuickPaymentMode() {
        }

        /**
         * Optional fields are read only when present. paymentMode is required: getString throws
         * JSONException if it is missing, and valueOf throws IllegalArgumentException for an
         * unknown name.
         */
        public static QuickPaymentMode fromJSONObject(JSONObject jsonObject) throws JSONException {
            QuickPaymentMode quickPaymentMode = new QuickPaymentMode();

            if (jsonObject.has("iconURL")) {
                quickPaymentMode.iconURL = jsonObject.getString("iconURL");
            }
            if (jsonObject.has("name")) {
                quickPaymentMode.name = jsonObject.getString("name");
            }
            if (jsonObject.has("id")) {
                quickPaymentMode.id = jsonObject.getString("id");
            }
            if (jsonObject.has("code")) {
                quickPaymentMode.code = jsonObject.getInt("code");
            }
            if (jsonObject.has("phone")) {
                quickPaymentMode.phone = jsonObject.getString("phone");
            }

            quickPaymentMode.paymentMode = PaymentMode.valueOf(jsonObject.getString("paymentMode"));
            return quickPaymentMode;
        }

        public String getIconURL() {
            return iconURL;
        }

        public void setIconURL(String iconURL) {
            this.iconURL = iconURL;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public PaymentMode getPaymentMode() {
            return paymentMode;
        }

        public void setPaymentMode(PaymentMode paymentMode) {
            this.paymentMode = paymentMode;
        }

        public String getBase64Icon() {
            return base64Icon;
        }

        public void setBase64Icon(String base64Icon) {
            this.base64Icon = base64Icon;
        }

        /**
         * paymentMode is written unconditionally, so it must be set before calling; base64Icon is
         * left out of this map and of toJSON.
         */
        public Map<String, String> toMap() {
            Map<String, String> hashMap = new HashMap<>();

            if (iconURL != null) {
                hashMap.put("iconURL", iconURL);
            }
            if (name != null) {
                hashMap.put("name", name);
            }
            if (id != null) {
                hashMap.put("id", id);
            }
            if (code != 0) {
                hashMap.put("code", String.valueOf(code));
            }
            if (phone != null) {
                hashMap.put("phone", phone);
            }

            hashMap.put("paymentMode", paymentMode.name());
            return hashMap;
        }

        /**
         * Mirrors toMap with typed values, so code stays a number; a JSONException is printed and
         * the partly filled object returned.
         */
        public JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();

            try {
                if (iconURL != null) {
                    jsonObject.put("iconURL", iconURL);
                }
                if (name != null) {
                    jsonObject.put("name", name);
                }
                if (id != null) {
                    jsonObject.put("id", id);
                }
                if (code != 0) {
                    jsonObject.put("code", code);
                }
                if (phone != null) {
                    jsonObject.put("phone", phone);
                }

                jsonObject.put("paymentMode", paymentMode.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }
}
