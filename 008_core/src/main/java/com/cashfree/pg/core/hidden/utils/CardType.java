package com.cashfree.pg.core.hidden.utils;

import com.cashfree.pg.core.R;

import java.util.regex.Pattern;

/**
 * Card brands by number prefix, each with its digit groups for display. UNKNOWN matches anything
 * and has no image, so it must stay last.
 */
public enum CardType {
    AMEX("3[47]", R.drawable.cf_ic_amex, 4, 6, 5),
    DINERSCLUB("3(0[0-5]|[689])", R.drawable.cf_ic_diners, 4, 6, 4),
    VISA("4", R.drawable.cf_ic_visa, 4, 4, 4, 4, 3),
    MASTERCARD("5[1-5]|2[2-7]", R.drawable.cf_ic_mastercard, 4, 4, 4, 4),
    RUPAY("508|60[6-8]|65[23]|8[12]", R.drawable.cf_ic_rupay, 4, 4, 4, 4, 3),
    UNKNOWN("", null, 4, 4, 4, 4, 3);

    private final Pattern prefix;
    private final Integer frontResource;
    private final int[] groups;

    CardType(String prefix, Integer frontResource, int... groups) {
        this.prefix = Pattern.compile("^(" + prefix + ")");
        this.frontResource = frontResource;
        this.groups = groups;
    }

    /**
     * The brand image id, or null when there is none.
     */
    public Integer getFrontResource() {
        return frontResource;
    }

    boolean matches(String digits) {
        return prefix.matcher(digits).find();
    }

    /**
     * Digits per group; their sum is the longest number of this brand.
     */
    int[] getGroups() {
        return groups;
    }
}
