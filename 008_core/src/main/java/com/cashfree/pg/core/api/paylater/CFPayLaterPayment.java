/*
 * Pairs a checkout session with a CFPayLater and adds a description heading; the base CFPayment
 * holds the session, and the builder refuses to create an instance unless both parts were set.
 */
package com.cashfree.pg.core.api.paylater;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFPayLaterPayment extends CFPayment {

    private final CFPayLater cfPayLater;

    private CFPayLaterPayment(CFSession cfSession, CFPayLater cfPayLater) {
        super(cfSession);
        this.cfPayLater = cfPayLater;
    }

    public CFPayLater getCfPayLater() {
        return cfPayLater;
    }

    @Override
    public String getDescription() {
        // A fixed heading line comes first, then whatever the session's own description holds.
        return "Pay Later Payment\n" + getCfSession().getDescription();
    }

    public static final class CFPayLaterPaymentBuilder {
        private CFSession session;
        private CFPayLater cfPayLater;

        public CFPayLaterPaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFPayLaterPaymentBuilder setCfPayLater(CFPayLater cfPayLater) {
            this.cfPayLater = cfPayLater;
            return this;
        }

        /**
         * The session is checked first, so a builder with neither part set reports the session
         * error; only null is tested here, since a CFPayLater can only come from its own
         * validating builder.
         */
        public CFPayLaterPayment build() throws CFInvalidArgumentException {
            if (session == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }
            if (cfPayLater == null) {
                throw CFError.PAY_LATER_OBJECT_MISSING.getException();
            }
            return new CFPayLaterPayment(session, cfPayLater);
        }
    }
}
