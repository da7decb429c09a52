/*
 * Writes the pay amount into a MaterialButton and colours it from the theme. The OrderDetails
 * overload only pulls out currency and amount and delegates, so both overloads produce the same
 * text and the same enabled and disabled colours.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.R;
import com.google.android.material.button.MaterialButton;

public class MaterialButtonHelper {

    public static void setButtonConfig(MaterialButton materialButton, OrderDetails orderDetails, CFTheme cfTheme) {
        setButtonConfig(materialButton, orderDetails.getOrderCurrency(), orderDetails.getOrderAmount(), cfTheme);
    }

    public static void setButtonConfig(MaterialButton materialButton, String currency, double amount, CFTheme cfTheme) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String amountString;
        // Only the exact string USD picks the dollar format; any other currency, including null,
        // falls back to the rupee format.
        if ("USD".equals(currency)) {
            amountString = materialButton.getContext().getString(R.string.cf_pay_usd_amount);
        } else {
            amountString = materialButton.getContext().getString(R.string.cf_pay_rupee_amount);
        }
        // String.format uses the default locale, so separators follow the device. The span shrinks
        // the last two characters to 80% size, so the formatted text must be at least two
        // characters long or setSpan gets a negative start.
        stringBuilder.append(String.format(amountString, amount));
        stringBuilder.setSpan(new RelativeSizeSpan(0.8f), stringBuilder.length() - 2, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        materialButton.setText(stringBuilder);

        int buttonBackgroundColor = android.graphics.Color.parseColor(cfTheme.getButtonBackgroundColor());
        int buttonTextColor = android.graphics.Color.parseColor(cfTheme.getButtonTextColor());

        // Enabled buttons take the theme's button colours; disabled ones turn grey with white
        // text.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };

        int[] backgroundColors = new int[]{
                buttonBackgroundColor,
                Color.GRAY
        };
        int[] textColors = new int[]{
                buttonTextColor,
                Color.WHITE
        };
        ColorStateList backgroundColorList = new ColorStateList(states, backgroundColors);
        ColorStateList textColorList = new ColorStateList(states, textColors);
        materialButton.setBackgroundTintList(backgroundColorList);
        materialButton.setTextColor(textColorList);
    }
}
