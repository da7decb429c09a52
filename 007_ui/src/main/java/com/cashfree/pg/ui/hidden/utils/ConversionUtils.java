/*
 * Converts checkout payment objects to and from a JSON string, and maps UI payment modes to core
 * payment modes. getJsonString and getCFNativeCheckoutPayment form a pair: the second reads back
 * the session, ui_config, payment_modes and platform fields that the first writes, and returns
 * null if any of them is missing or malformed. The other helpers turn a UPI intent checkout into a
 * drop checkout that allows only UPI, join mode names into a comma list, and move string lists to
 * and from JSON arrays.
 */
package com.cashfree.pg.ui.hidden.utils;

import android.text.TextUtils;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.api.upi.intent.CFUPIIntentCheckoutPayment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversionUtils {
    private static final String TAG = "ConversionUtils";

    /**
     * A JSONException stops the filling at that point, but the method still returns what was added
     * so far. The string can then lack later fields such as ui_config or platform, and
     * getCFNativeCheckoutPayment would reject it.
     */
    public static String getJsonString(CFDropCheckoutPayment cfDropCheckoutPayment) {
        JSONObject jsonObject = new JSONObject();
        JSONObject sessionObject = new JSONObject();
        JSONArray paymentMode = new JSONArray();
        JSONObject themeObject = new JSONObject();

        try {
            sessionObject.put("orderId", cfDropCheckoutPayment.getCfSession().getOrderId());
            // Stored as the enum name so that CFSession.Environment.valueOf can read it back.
            sessionObject.put("environment", cfDropCheckoutPayment.getCfSession().getCFEnvironment().name());
            sessionObject.put("payment_session_id", cfDropCheckoutPayment.getCfSession().getPaymentSessionID());

            jsonObject.putOpt("session", sessionObject);
            // Mode names are written in the set's iteration order, and the reader adds them back
            // in that same order.
            for (CFPaymentComponent.CFPaymentModes cfPaymentModes : cfDropCheckoutPayment.getCfuiPaymentModes().getEnabledPaymentModes()) {
                paymentMode.put(cfPaymentModes.name());
            }
            jsonObject.put("payment_modes", paymentMode);

            themeObject.put("primaryTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getPrimaryTextColor());
            themeObject.put("secondaryTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getSecondaryTextColor());
            themeObject.put("backgroundColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getBackgroundColor());
            themeObject.put("navigationBarBackgroundColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getNavigationBarBackgroundColor());
            themeObject.put("navigationBarTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getNavigationBarTextColor());
            themeObject.put("buttonBackgroundColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getButtonBackgroundColor());
            themeObject.put("buttonTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getButtonTextColor());

            jsonObject.put("ui_config", themeObject);
            // getCFNativeCheckoutPayment later splits this string on hyphens and needs at least
            // eight parts.
            jsonObject.put("platform", cfDropCheckoutPayment.getSource());
        } catch (JSONException e) {
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Rebuilds a drop checkout from getJsonString output. Any error, such as a missing key, an
     * unknown enum name, a builder rejection or too few platform parts, is logged and gives null,
     * so callers must check for null.
     */
    public static CFDropCheckoutPayment getCFNativeCheckoutPayment(String checkoutPayment) {

        CFDropCheckoutPayment cfDropCheckoutPayment;
        try {
            JSONObject jsonObject = new JSONObject(checkoutPayment);

            JSONObject sessionObject = jsonObject.getJSONObject("session");
            CFSession cfSession = new CFSession.CFSessionBuilder()
                    .setPaymentSessionID(sessionObject.getString("payment_session_id"))
                    .setEnvironment(CFSession.Environment.valueOf(sessionObject.getString("environment")))
                    .setOrderId(sessionObject.getString("orderId"))
                    .build();

            JSONObject themeObject = jsonObject.getJSONObject("ui_config");
            CFTheme cfTheme = new CFTheme.CFThemeBuilder()
                    .setPrimaryTextColor(themeObject.getString("primaryTextColor"))
                    .setSecondaryTextColor(themeObject.getString("secondaryTextColor"))
                    .setBackgroundColor(themeObject.getString("backgroundColor"))
                    .setNavigationBarBackgroundColor(themeObject.getString("navigationBarBackgroundColor"))
                    .setNavigationBarTextColor(themeObject.getString("navigationBarTextColor"))
                    .setButtonBackgroundColor(themeObject.getString("buttonBackgroundColor"))
                    .setButtonTextColor(themeObject.getString("buttonTextColor"))
                    .build();

            JSONArray paymentModes = jsonObject.getJSONArray("payment_modes");
            CFPaymentComponent.CFPaymentComponentBuilder paymentComponentBuilder = new CFPaymentComponent.CFPaymentComponentBuilder();
            for (int index = 0; index < paymentModes.length(); index++) {
                paymentComponentBuilder.add(CFPaymentComponent.CFPaymentModes.valueOf(paymentModes.getString(index)));
            }


            // Index 0 is the framework, 1 the flavour, 2 the flavour version, 3 the framework
            // version and 7 the browser version; indexes 4 to 6 are not read. Example:
            // "a-b-c-d-e-f-g-h" gives framework a at version d, flavour b at version c, and
            // browser h. With fewer than eight parts an index exception occurs, and the method
            // returns null.
            String[] source = jsonObject.getString("platform").split("-");

            cfDropCheckoutPayment = new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder()
                    .setSession(cfSession)
                    .setCFUIPaymentModes(paymentComponentBuilder.build())
                    .setCFNativeCheckoutUITheme(cfTheme)
                    .build();
            // Flavour and framework are set on the built object, not through the builder.
            cfDropCheckoutPayment.setCfSDKFlavour(CFPayment.CFSDKFlavour.fromString(source[1]).withVersion(source[2]));
            cfDropCheckoutPayment.setCfsdkFramework(CFPayment.CFSDKFramework.fromString(source[0]).withVersion(source[3]));
            cfDropCheckoutPayment.withBrowserVersion(source[7]);
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, e.getMessage());
            cfDropCheckoutPayment = null;
        }
        return cfDropCheckoutPayment;
    }

    /**
     * Maps each UI mode to the core mode of the same name and keeps the input order. A UI mode
     * with no case here is silently dropped, so the result can be smaller than the input.
     */
    public static LinkedHashSet<CFPaymentModes> getCFPaymentModes(LinkedHashSet<CFPaymentComponent.CFPaymentModes> enabledPaymentModes) {
        LinkedHashSet<CFPaymentModes> cfPaymentModes = new LinkedHashSet<>();
        for (CFPaymentComponent.CFPaymentModes mode : enabledPaymentModes) {
            switch (mode) {
                case CARD:
                    cfPaymentModes.add(CFPaymentModes.CARD);
                    break;
                case UPI:
                    cfPaymentModes.add(CFPaymentModes.UPI);
                    break;
                case NB:
                    cfPaymentModes.add(CFPaymentModes.NB);
                    break;
                case WALLET:
                    cfPaymentModes.add(CFPaymentModes.WALLET);
                    break;
                case EMI:
                    cfPaymentModes.add(CFPaymentModes.EMI);
                    break;
                case PAY_LATER:
                    cfPaymentModes.add(CFPaymentModes.PAY_LATER);
                    break;
                case PAYPAL:
                    cfPaymentModes.add(CFPaymentModes.PAYPAL);
                    break;

            }
        }
        return cfPaymentModes;
    }

    /**
     * Example: {CARD, UPI} in that iteration order gives "CARD,UPI"; an empty set gives an empty
     * string.
     */
    public static String getEnableModes(Set<CFPaymentModes> cfPaymentModes) {
        List<String> enableMode = new ArrayList<>();
        for (CFPaymentModes mode : cfPaymentModes) {
            enableMode.add(mode.name());
        }
        return TextUtils.join(",", enableMode);
    }

    /**
     * Wraps a UPI intent checkout as a drop checkout with UPI as its only enabled mode, reusing
     * the intent theme and the session. A CFInvalidArgumentException from the builder is logged,
     * and the method returns null.
     */
    public static CFDropCheckoutPayment getFromUPIIntentCheckout(CFUPIIntentCheckoutPayment cfupiIntentCheckoutPayment) {
        CFDropCheckoutPayment cfDropCheckoutPayment = null;
        try {
            cfDropCheckoutPayment = new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder()
                    .setCFNativeCheckoutUITheme(cfupiIntentCheckoutPayment.getIntentTheme())
                    .setSession(cfupiIntentCheckoutPayment.getCfSession())
                    .setCFUIPaymentModes(new CFPaymentComponent.CFPaymentComponentBuilder()
                            .add(CFPaymentComponent.CFPaymentModes.UPI)
                            .build())
                    .build();
            // Copies the SDK flavour and framework so the drop checkout keeps the same platform
            // details.
            cfDropCheckoutPayment.setCfSDKFlavour(cfupiIntentCheckoutPayment.getCfSDKFlavour());
            cfDropCheckoutPayment.setCfsdkFramework(cfupiIntentCheckoutPayment.getCfsdkFramework());
        } catch (CFInvalidArgumentException e) {
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }

        return cfDropCheckoutPayment;
    }

    /**
     * Null and empty lists both give "[]"; items keep their list order.
     */
    public static String getJSONFromList(List<String> orderedList) {
        JSONArray jsonArray = new JSONArray();
        if (orderedList == null || orderedList.isEmpty()) {
            return jsonArray.toString();
        }

        for (String item : orderedList) {
            jsonArray.put(item);
        }

        return jsonArray.toString();
    }

    /**
     * The reverse of getJSONFromList. Null or empty input gives an empty list. On a parse error
     * the error is logged, and the items added before it are returned.
     */
    public static List<String> getUPIAppsFromJSONArray(String upiAppsString) {
        ArrayList<String> upiApps = new ArrayList<>();
        if (upiAppsString == null || upiAppsString.isEmpty()) {
            return upiApps;
        }

        try {
            JSONArray jsonArray = new JSONArray(upiAppsString);
            for (int index = 0; index < jsonArray.length(); index++) {
                upiApps.add(jsonArray.getString(index));
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }
        return upiApps;
    }
}
