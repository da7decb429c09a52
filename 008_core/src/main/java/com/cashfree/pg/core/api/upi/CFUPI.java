/*
 * An immutable pairing of UPI mode and ID, created only through the nested builder, which refuses
 * a missing mode or an empty ID; CFUPIPayment carries it with the session.
 */
package com.cashfree.pg.core.api.upi;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A UPI payment's mode and ID. The ID is the payer's VPA for COLLECT and the UPI app's package
 * name for INTENT.
 */
public final class CFUPI {

    public enum Mode {
        COLLECT,
        INTENT
    }

    private final Mode mode;
    private final String upiID;

    private CFUPI(Mode mode, String upiID) {
        this.mode = mode;
        this.upiID = upiID;
    }

    public Mode getMode() {
        return mode;
    }

    public String getUPIID() {
        return upiID;
    }

    public static final class CFUPIBuilder {
        private Mode mode;
        private String upiID;

        public CFUPIBuilder setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public CFUPIBuilder setUPIID(String upiID) {
            this.upiID = upiID;
            return this;
        }

        /**
         * Mode is checked before the ID, so an empty builder reports the mode error; the ID's form
         * is not checked here, so any non-empty string passes regardless of mode.
         */
        public CFUPI build() throws CFInvalidArgumentException {
            if (mode == null) {
                throw CFError.UPI_MODE_MISSING.getException();
            }
            if (CFTextUtil.isEmpty(upiID)) {
                throw CFError.UPI_ID_MISSING.getException();
            }
            return new CFUPI(mode, upiID);
        }
    }
}
