/*
 * Keeps checkout UI state in one named preference store as strings: checkout payment and UPI app
 * lists go through ConversionUtils, quick checkout data is stored as JSON under a separate key per
 * environment, and the shown flag as "true" or "false". One shared instance is built by initialize
 * and read through getInstance, which returns null until initialize has run.
 * clearTransactionalData removes per-order keys but leaves both quick checkout keys and order_id
 * in place.
 */
package com.cashfree.pg.ui.hidden.persistence;

import android.content.Context;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.persistence.CFPreferences;
import com.cashfree.pg.base.persistence.IPreferences;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.checkout.QuickCheckout;
import com.cashfree.pg.ui.hidden.utils.ConversionUtils;

import java.util.List;

import org.json.JSONObject;

public class CFUIPersistence {

  /**
   * Set only by initialize; a later call replaces it with a new instance over the same
   * "cf_ui_session" store.
   */
  private static CFUIPersistence INSTANCE;

  private final String CONFIG_DATA = "config_data";
  private final String CHECKOUT_PAYMENT = "checkout_payment";
  private final String UPI_LIST = "upi_list";
  private final String PAYMENT_INITIATION_DATA = "payment_initiation_data";
  private final String QUICK_CHECKOUT_DATA_SANDBOX = "quick_checkout_data_sandbox";
  private final String QUICK_CHECKOUT_DATA_PRODUCTION = "quick_checkout_data_production";
  private final String QUICK_CHECKOUT_SHOWN = "quick_checkout_shown";

  protected final IPreferences encodedPreferences;

  protected CFUIPersistence(Context context, String preferenceName) {
    encodedPreferences = new CFPreferences(context, preferenceName).getPreferences();
  }

  public static CFUIPersistence getInstance() {
    return INSTANCE;
  }

  public static synchronized void initialize(Context context) {
    INSTANCE = new CFUIPersistence(context, "cf_ui_session");
  }

  public CFDropCheckoutPayment getCheckoutPayment() {
    return ConversionUtils.getCFNativeCheckoutPayment(encodedPreferences.getString(CHECKOUT_PAYMENT));
  }

  public void setCheckoutPayment(CFDropCheckoutPayment cfDropCheckoutPayment) {
    encodedPreferences.putString(CHECKOUT_PAYMENT,
        ConversionUtils.getJsonString(cfDropCheckoutPayment));
  }

  public List<String> getUPIList() {
    return ConversionUtils.getUPIAppsFromJSONArray(encodedPreferences.getString(UPI_LIST));
  }

  public void setUPIList(List<String> orderedList) {
    encodedPreferences.putString(UPI_LIST, ConversionUtils.getJSONFromList(orderedList));
  }

  /**
   * PRODUCTION reads the production key; any other value, null included, reads the sandbox key. If
   * reading or parsing throws, the message is logged and the new QuickCheckout is returned as is,
   * so callers never get null.
   */
  public QuickCheckout getQuickCheckoutData(CFSession.Environment environment) {
    QuickCheckout quickCheckout = new QuickCheckout();
    try {
      JSONObject jsonObject;
      if (environment == CFSession.Environment.PRODUCTION) {
        jsonObject = new JSONObject(encodedPreferences.getString(QUICK_CHECKOUT_DATA_PRODUCTION));
      } else {
        jsonObject = new JSONObject(encodedPreferences.getString(QUICK_CHECKOUT_DATA_SANDBOX));
      }
      quickCheckout.fromJSONObject(jsonObject);
    } catch (Exception exception) {
      CFLoggerService.getInstance().d("CFUIPersistence", exception.getMessage());
    }
    return quickCheckout;
  }

  /**
   * Picks the key the same way as getQuickCheckoutData, so data saved under one environment is
   * only read back under that environment.
   */
  public void setQuickCheckoutData(QuickCheckout quickCheckout,
                                   CFSession.Environment environment) {
    if (environment == CFSession.Environment.PRODUCTION) {
      encodedPreferences.putString(QUICK_CHECKOUT_DATA_PRODUCTION, quickCheckout.toJSON().toString());
    } else {
      encodedPreferences.putString(QUICK_CHECKOUT_DATA_SANDBOX, quickCheckout.toJSON().toString());
    }
  }

  public boolean getQuickCheckoutShown() {
    // parseBoolean yields true only for "true" in any letter case; any other text, or null, reads
    // as false.
    String result = encodedPreferences.getString(QUICK_CHECKOUT_SHOWN);
    try {
      return Boolean.parseBoolean(result);
    } catch (Exception ignored){
      return false;
    }
  }

  public void setQuickCheckoutShown(boolean value) {
    encodedPreferences.putString(QUICK_CHECKOUT_SHOWN, String.valueOf(value));
  }

  /**
   * Stored under a literal key that clearTransactionalData does not list, so it survives that
   * call.
   */
  public void setOrderId(String orderId) {
    encodedPreferences.putString("order_id", orderId);
  }

  /**
   * The two quick checkout data keys are not in this list, so saved quick checkout data outlives
   * the order.
   */
  public void clearTransactionalData() {
    encodedPreferences.clearKeys(new String[]{
        CONFIG_DATA,
        CHECKOUT_PAYMENT,
        UPI_LIST,
        PAYMENT_INITIATION_DATA,
        QUICK_CHECKOUT_SHOWN
        });
  }
}
