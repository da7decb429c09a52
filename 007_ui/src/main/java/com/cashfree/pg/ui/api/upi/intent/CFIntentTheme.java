/*
 * Theme for the UPI intent screen in which only the primary text and background colors can be
 * configured. The five other colors passed to the base constructor are fixed. The builder starts
 * both configurable colors at default values, lets each be replaced, and validates them in
 * build(). Primary text is checked first, so when both colors are bad the primary-color error is
 * the one thrown.
 */
package com.cashfree.pg.ui.api.upi.intent;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.base.util.ColorValidationUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public class CFIntentTheme extends CFTheme {

    /**
     * Creates a new {@link CFIntentTheme} instance.
     *
     * @param primaryTextColor A string representing the primary text color for components.
     * @param backgroundColor A string representing the background color of the components.
     */
    public CFIntentTheme(String primaryTextColor, String backgroundColor) {
        // The arguments follow the CFTheme constructor's order, and the caller's two colors go in
        // the first and third positions.
        super(primaryTextColor,
              "#808080",
              backgroundColor,
              "#6A3FD3",
              "#FFFFFF",
              "#6A3FD3",
              "#FFFFFF"

        );
    }

    public static final class CFIntentThemeBuilder {
        private String primaryTextColor;
        private String backgroundColor;

        public CFIntentThemeBuilder() {
            primaryTextColor = "#11385b";
            backgroundColor = "#FFFFFF";
        }

        public CFIntentThemeBuilder setPrimaryTextColor(String primaryTextColor) {
            this.primaryTextColor = primaryTextColor;
            return this;
        }

        public CFIntentThemeBuilder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public CFIntentTheme build() throws CFInvalidArgumentException {
            if (invalidColor(primaryTextColor)) {
                throw CFError.INVALID_PRIMARY_COLOR.getException();
            }

            if (invalidColor(backgroundColor)) {
                throw CFError.INVALID_BACKGROUND_COLOR.getException();
            }

            return new CFIntentTheme(primaryTextColor, backgroundColor);
        }

        /**
         * Empty text fails the first test and never reaches the format check.
         */
        private boolean invalidColor(String textColor) {
            return CFTextUtil.isEmpty(textColor) || !ColorValidationUtil.isValidColor(textColor);
        }
    }
}
