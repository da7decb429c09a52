/*
 * Pairs a checkout session, held by the CFPayment base, with a CFWallet. Instances come only from
 * the nested builder, whose build requires both a session and a wallet. The wallet's own fields
 * were already checked by CFWallet's builder.
 */
package com.cashfree.pg.core.api.wallet;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFWalletPayment extends CFPayment {

    private final CFWallet cfWallet;

    private CFWalletPayment(CFSession cfSession, CFWallet cfWallet) {
        super(cfSession);
        this.cfWallet = cfWallet;
    }

    public CFWallet getCfWallet() {
        return cfWallet;
    }

    @Override
    public String getDescription() {
        // The description is the fixed line "Wallet Payment", followed on the next line by the
        // session's own description.
        return "Wallet Payment\n" + getCfSession().getDescription();
    }

    public static final class CFWalletPaymentBuilder {
        private CFSession session;
        private CFWallet cfWallet;

        public CFWalletPaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFWalletPaymentBuilder setCfWallet(CFWallet cfWallet) {
            this.cfWallet = cfWallet;
            return this;
        }

        /**
         * Only null is tested here, and the session comes first, so with neither set the error is
         * SESSION_OBJECT_MISSING.
         */
        public CFWalletPayment build() throws CFInvalidArgumentException {
            if (session == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }
            if (cfWallet == null) {
                throw CFError.WALLET_OBJECT_MISSING.getException();
            }
            return new CFWalletPayment(session, cfWallet);
        }
    }
}
