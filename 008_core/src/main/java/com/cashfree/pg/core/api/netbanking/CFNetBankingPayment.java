/*
 * Ties a session to the chosen bank as a net banking payment. The builder checks that both the
 * session and the bank object are set, session first, and the private constructor passes the
 * session to the base class. Theme, flavour and framework can still be changed on the base class
 * after build.
 */
package com.cashfree.pg.core.api.netbanking;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFNetBankingPayment extends CFPayment {

    /**
     * A CFNetBanking can come only from its builder, so its bank code is already positive here.
     */
    private final CFNetBanking cfNetBanking;

    private CFNetBankingPayment(CFSession cfSession, CFNetBanking cfNetBanking) {
        super(cfSession);
        this.cfNetBanking = cfNetBanking;
    }

    public CFNetBanking getCfNetBanking() {
        return cfNetBanking;
    }

    @Override
    public String getDescription() {
        // The description holds only the label and the session text; the bank code is not
        // included.
        return "Net Banking Payment\n" + getCfSession().getDescription();
    }

    public static final class CFNetBankingPaymentBuilder {
        private CFSession session;
        private CFNetBanking cfNetBanking;

        public CFNetBankingPaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFNetBankingPaymentBuilder setCfNetBanking(CFNetBanking cfNetBanking) {
            this.cfNetBanking = cfNetBanking;
            return this;
        }

        public CFNetBankingPayment build() throws CFInvalidArgumentException {
            // Example: a builder given a bank but no session fails here with
            // SESSION_OBJECT_MISSING, and the bank check is never reached.
            if (session == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }
            if (cfNetBanking == null) {
                throw CFError.NET_BANKING_OBJECT_MISSING.getException();
            }
            return new CFNetBankingPayment(session, cfNetBanking);
        }
    }
}
