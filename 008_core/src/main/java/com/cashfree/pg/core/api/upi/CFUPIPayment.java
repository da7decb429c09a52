/*
 * Pairs a session with a CFUPI, both required by the builder, and describes itself with a UPI
 * heading line before the session's description; the session itself is held by the base CFPayment.
 */
package com.cashfree.pg.core.api.upi;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFUPIPayment extends CFPayment {

    private final CFUPI cfUPI;

    private CFUPIPayment(CFSession cfSession, CFUPI cfUPI) {
        super(cfSession);
        this.cfUPI = cfUPI;
    }

    public CFUPI getCfUPI() {
        return cfUPI;
    }

    @Override
    public String getDescription() {
        return "UPI Payment\n" + getCfSession().getDescription();
    }

    public static final class CFUPIPaymentBuilder {
        private CFSession session;
        private CFUPI cfUPI;

        public CFUPIPaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFUPIPaymentBuilder setCfUPI(CFUPI cfUPI) {
            this.cfUPI = cfUPI;
            return this;
        }

        /**
         * The session is checked before the UPI object, so a builder with neither set reports the
         * session error; the mode and ID inside the CFUPI were already checked when it was built.
         */
        public CFUPIPayment build() throws CFInvalidArgumentException {
            if (session == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }
            if (cfUPI == null) {
                throw CFError.UPI_OBJECT_MISSING.getException();
            }
            return new CFUPIPayment(session, cfUPI);
        }
    }
}
