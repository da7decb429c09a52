/*
 * Holds the checkout colour strings as an immutable value. The value is made either through
 * CFThemeBuilder, which starts from preset defaults, lets any subset be overridden and validates
 * all seven in build, or through the public constructor, which stores whatever it is given. The
 * setters only record values, so a bad colour shows up at build as a CFInvalidArgumentException
 * that carries the CFError tied to that field.
 */
package com.cashfree.pg.core.api;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.base.util.ColorValidationUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * The checkout's seven colours. Every value goes straight into Color.parseColor, so the builder
 * accepts only parseable colours.
 */
public class CFTheme {

    /**
     * Each field holds the colour text exactly as it was passed in. Nothing here normalises case
     * or format, so the getters return the same string the builder or constructor received.
     */
    private final String primaryTextColor;
    private final String secondaryTextColor;
    private final String backgroundColor;
    private final String navigationBarBackgroundColor;
    private final String navigationBarTextColor;
    private final String buttonBackgroundColor;
    private final String buttonTextColor;

    /**
     * Subclasses pass the colours by position. No validation happens here.
     */
    public CFTheme(String primaryTextColor, String secondaryTextColor, String backgroundColor,
                   String navigationBarBackgroundColor, String navigationBarTextColor,
                   String buttonBackgroundColor, String buttonTextColor) {
        this.primaryTextColor = primaryTextColor;
        this.secondaryTextColor = secondaryTextColor;
        this.backgroundColor = backgroundColor;
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
        this.navigationBarTextColor = navigationBarTextColor;
        this.buttonBackgroundColor = buttonBackgroundColor;
        this.buttonTextColor = buttonTextColor;
    }

    public String getPrimaryTextColor() {
        return primaryTextColor;
    }

    public String getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public String getNavigationBarTextColor() {
        return navigationBarTextColor;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    /**
     * The builder is mutable and build does not reset it. One instance can therefore produce
     * several themes, each a snapshot of the fields at the moment build ran.
     */
    public static final class CFThemeBuilder {
        // The defaults match the UPI intent theme, so build succeeds with no setter called.
        private String primaryTextColor = "#11385b";
        private String secondaryTextColor = "#808080";
        private String backgroundColor = "#FFFFFF";
        private String navigationBarBackgroundColor = "#6A3FD3";
        private String navigationBarTextColor = "#FFFFFF";
        private String buttonBackgroundColor = "#6A3FD3";
        private String buttonTextColor = "#FFFFFF";

        /**
         * Setters store values without checking them. Passing null or an empty string overwrites
         * the default and makes build fail for that field: for example, setPrimaryTextColor("")
         * followed by build throws INVALID_PRIMARY_COLOR before any other colour is looked at.
         */
        public CFThemeBuilder setPrimaryTextColor(String primaryTextColor) {
            this.primaryTextColor = primaryTextColor;
            return this;
        }

        public CFThemeBuilder setSecondaryTextColor(String secondaryTextColor) {
            this.secondaryTextColor = secondaryTextColor;
            return this;
        }

        public CFThemeBuilder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public CFThemeBuilder setNavigationBarBackgroundColor(String navigationBarBackgroundColor) {
            this.navigationBarBackgroundColor = navigationBarBackgroundColor;
            return this;
        }

        public CFThemeBuilder setNavigationBarTextColor(String navigationBarTextColor) {
            this.navigationBarTextColor = navigationBarTextColor;
            return this;
        }

        public CFThemeBuilder setButtonBackgroundColor(String buttonBackgroundColor) {
            this.buttonBackgroundColor = buttonBackgroundColor;
            return this;
        }

        public CFThemeBuilder setButtonTextColor(String buttonTextColor) {
            this.buttonTextColor = buttonTextColor;
            return this;
        }

        /**
         * Colours are checked in constructor order; the first bad one names the error.
         */
        public CFTheme build() throws CFInvalidArgumentException {
            // Example: if only navigationBarTextColor is set, to an unparseable value, the first
            // four checks pass on their defaults and the fifth throws
            // INVALID_NAVIGATION_BAR_TEXT_COLOR; the button colours are never examined.
            check(primaryTextColor, CFError.INVALID_PRIMARY_COLOR);
            check(secondaryTextColor, CFError.INVALID_SECONDARY_COLOR);
            check(backgroundColor, CFError.INVALID_BACKGROUND_COLOR);
            check(navigationBarBackgroundColor, CFError.INVALID_NAVIGATION_BAR_BACKGROUND_COLOR);
            check(navigationBarTextColor, CFError.INVALID_NAVIGATION_BAR_TEXT_COLOR);
            check(buttonBackgroundColor, CFError.INVALID_BUTTON_BACKGROUND_COLOR);
            check(buttonTextColor, CFError.INVALID_BUTTON_TEXT_COLOR);
            // This line runs only after all seven checks have passed, so a theme made by the
            // builder never holds an empty colour.
            return new CFTheme(primaryTextColor, secondaryTextColor, backgroundColor,
                               navigationBarBackgroundColor, navigationBarTextColor,
                               buttonBackgroundColor, buttonTextColor);
        }

        /**
         * Returns normally when the colour passes and otherwise throws the exception built from
         * the given CFError. The caller therefore decides which error each field maps to.
         */
        private static void check(String color, CFError error) throws CFInvalidArgumentException {
            // A null or empty value is rejected before Color.parseColor sees it.
            if (CFTextUtil.isEmpty(color) || !ColorValidationUtil.isValidColor(color)) {
                throw error.getException();
            }
        }
    }
}
