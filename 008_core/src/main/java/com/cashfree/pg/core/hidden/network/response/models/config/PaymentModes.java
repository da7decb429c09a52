/*
 * Turns the config's payment_modes object into one list per mode, each in the server's order.
 * String lists go through strings, and the bank, wallet and pay-later lists go through options.
 * EMI banks are parsed here into EmiOption objects with their schemes. The UPI checks search the
 * parsed UPI list for an exact flow name.
 */
package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of each payment mode (format in ConfigResponse). Every list is non-null and
 * mutable: the UI empties and refills the net-banking and pay-later lists in place.
 */
public class PaymentModes implements ISerializable {

    private List<String> card;
    private List<String> upi;
    private List<PaymentOption> netBanking;
    private List<PaymentOption> wallet;
    private List<PaymentOption> payLater;
    /**
     * Unlike the other lists, which fromJSONObject replaces, this one exists from construction and
     * is filled by appending.
     */
    private final List<EmiOption> emi = new ArrayList<>();
    private List<String> paypal;

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        card = strings(jsonObject.optJSONArray("card"));
        upi = strings(jsonObject.optJSONArray("upi"));
        netBanking = options(jsonObject.optJSONArray("net_banking"));
        wallet = options(jsonObject.optJSONArray("wallet"));
        payLater = options(jsonObject.optJSONArray("pay_later"));
        JSONArray array = jsonObject.optJSONArray("emi");
        for (int i = 0; array != null && i < array.length(); i++) {
            EmiOption emiOption = new EmiOption();
            emiOption.fromJSONObject(array.optJSONObject(i));
            emi.add(emiOption);
        }
        paypal = strings(jsonObject.optJSONArray("paypal"));
    }

    /**
     * A missing (null) array gives an empty list, not null; for example ["intent","collect"] gives
     * a two-entry list in that order. It is public so FeatureConfig can parse its app lists the
     * same way.
     */
    public static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static List<PaymentOption> options(JSONArray array) {
        List<PaymentOption> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            PaymentOption option = new PaymentOption();
            option.fromJSONObject(array.optJSONObject(i));
            list.add(option);
        }
        return list;
    }

    public List<String> getCard() {
        return card;
    }

    public List<String> getUpi() {
        return upi;
    }

    public List<PaymentOption> getNetBanking() {
        return netBanking;
    }

    public List<PaymentOption> getWallet() {
        return wallet;
    }

    public List<PaymentOption> getPayLater() {
        return payLater;
    }

    public List<EmiOption> getEMI() {
        return emi;
    }

    public List<String> getPaypal() {
        return paypal;
    }

    public boolean isUPICollectEnable() {
        // This is an exact, case-sensitive match: upi ["intent","collect"] gives true here and
        // false for the QR check. upi is set only once fromJSONObject has run.
        return upi.contains("collect");
    }

    public boolean isUPIQRModeEnable() {
        return upi.contains("qrcode");
    }
}
