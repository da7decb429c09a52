/*
 * The builder is the only way to create one, and it rejects a null session with the
 * session-missing error; getDescription puts a fixed heading line before the session's own
 * description.
 */
package com.cashfree.pg.core.api.qrcode;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A UPI payment by QR code: the session is all it needs. The QR image comes back through
 * CFQRCallback.
 */
public final class CFQRCodePayment extends CFPayment {

    private CFQRCodePayment(CFSession cfSession) {
        super(cfSession);
    }

    @Override
    public String getDescription() {
        return "QR Code Payment\n" + getCfSession().getDescription();
    }

    public static final class CFQRCodePaymentBuilder {
        private CFSession session;

        public CFQRCodePaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFQRCodePayment build() throws CFInvalidArgumentException {
            // Only null is rejected; each build call with a session set makes a new payment over
            // that same session object.
            if (session == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }
            return new CFQRCodePayment(session);
        }
    }
}
