package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONObject;

/**
 * One EMI plan of a bank: the tenure in months, the yearly interest rate in percent, the monthly
 * instalment and the total paid.
 */
public class Scheme implements ISerializable {

    private int months;
    private double interest;
    private double emiAmount;
    private double totalAmount;

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        months = jsonObject.optInt("months");
        interest = jsonObject.optDouble("interest", 0);
        emiAmount = jsonObject.optDouble("emi_amount", 0);
        totalAmount = jsonObject.optDouble("total_amount", 0);
    }

    public int getMonths() {
        return months;
    }

    public double getInterest() {
        return interest;
    }

    public double getEmiAmount() {
        return emiAmount;
    }

    public double getTotalAmount() {
        return totalAmount;
    }
}
