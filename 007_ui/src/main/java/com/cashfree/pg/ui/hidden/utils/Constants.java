/*
 * A fixed map from short bank codes to display names, filled once when the class loads, plus a
 * label string and the error field keys.
 */
package com.cashfree.pg.ui.hidden.utils;

import java.util.HashMap;

public class Constants {

    public final static HashMap<String, String> nbBankNames = new HashMap<>();

    static {
        nbBankNames.put("kotak", "Kotak");
        nbBankNames.put("hdfc", "HDFC");
        nbBankNames.put("sbi", "SBI");
        nbBankNames.put("icici", "ICICI");
        nbBankNames.put("union", "UBI");
        nbBankNames.put("pnbr", "PNB Retail");
    }

    public static final String SHOW_MORE = "More";
    /**
     * These two keys hold the same strings as the error keys in AnalyticsConstants.
     */
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_MESSAGE = "error_message";
}
