/*
 * Bundles a session, a UPI app order and an intent theme into one payment for the UPI intent flow,
 * tagged with the INTENT SDK flavour. The builder requires a session and fills a missing app order
 * or theme from their default builders. The default app-order builder has no setter called, so its
 * list is null and describes as empty. getDescription joins the session's and the app order's
 * descriptions between fixed rules.
 */
package com.cashfree.pg.ui.api.upi.intent;

import androidx.annotation.NonNull;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFUPIIntentCheckoutPayment extends CFPayment {

    private final CFUPIIntentCheckout cfupiIntentCheckout;

    private final CFIntentTheme intentTheme;

    private CFUPIIntentCheckoutPayment(
            CFSession cfSession, CFUPIIntentCheckout cfupiIntentCheckout,
            CFIntentTheme cfIntentTheme
    ) {
        super(cfSession);
        this.cfupiIntentCheckout = cfupiIntentCheckout;
        this.intentTheme = cfIntentTheme;
        // The theme is kept both in this field, with its intent-specific type, and in the base
        // class through setTheme.
        this.setTheme(intentTheme);
        this.setCfSDKFlavour(CFPayment.CFSDKFlavour.INTENT);
    }

    public CFUPIIntentCheckout getCfUPI() {
        return cfupiIntentCheckout;
    }

    @NonNull
    @Override
    public String getDescription() {
        return "UPI Payment Details\n" +
               "---------------\n" +
               (getCfSession().getDescription() + "\n") +
               (cfupiIntentCheckout.getDescription() + "\n") +
               "---------------";
    }

    public CFIntentTheme getIntentTheme() {
        return intentTheme;
    }

    public static final class CFUPIIntentPaymentBuilder {
        private CFSession cfSession;
        private CFUPIIntentCheckout cfUPIIntentCheckout;
        private CFIntentTheme cfIntentTheme;

        public CFUPIIntentPaymentBuilder() {

        }

        public CFUPIIntentPaymentBuilder setSession(@NonNull CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFUPIIntentPaymentBuilder setCfUPIIntentCheckout(@NonNull CFUPIIntentCheckout cfUPIIntentCheckout) {
            this.cfUPIIntentCheckout = cfUPIIntentCheckout;
            return this;
        }

        public CFUPIIntentCheckoutPayment build() throws CFInvalidArgumentException {
            if (cfSession == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }

            if (cfUPIIntentCheckout == null) {
                this.cfUPIIntentCheckout = new CFUPIIntentCheckout.CFUPIIntentBuilder().build();
            }

            if (cfIntentTheme == null) {
                // A missing theme is built from the intent theme builder's starting colors, which
                // go through the same validation as colors set by a caller.
                this.cfIntentTheme = new CFIntentTheme.CFIntentThemeBuilder().build();
            }

            return new CFUPIIntentCheckoutPayment(
                    cfSession, cfUPIIntentCheckout,
                    cfIntentTheme
            );
        }

        /**
         * This setter sits after build() in the source but, like the others, must be called before
         * build() to take effect.
         */
        public CFUPIIntentPaymentBuilder setCfIntentTheme(
                @NonNull CFIntentTheme cfIntentTheme
        ) {
            this.cfIntentTheme = cfIntentTheme;
            return this;
        }
    }
}
