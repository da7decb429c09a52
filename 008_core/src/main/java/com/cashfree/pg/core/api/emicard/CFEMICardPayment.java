/*
 * Combines a session with an EMI card into a payment. The builder checks only that both objects
 * were given, session first, and the private constructor hands the session to the base class. The
 * EMI card's fields were already checked when the card was built.
 */
package com.cashfree.pg.core.api.emicard;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFEMICardPayment extends CFPayment {

    private final CFEMICard card;

    private CFEMICardPayment(CFSession cfSession, CFEMICard card) {
        super(cfSession);
        this.card = card;
    }

    public CFEMICard getCard() {
        return card;
    }

    @Override
    public String getDescription() {
        // The description holds only the label and the session text, with no card or EMI details.
        return "EMI Card Payment\n" + getCfSession().getDescription();
    }

    public static final class CFEMICardPaymentBuilder {
        private CFSession session;
        private CFEMICard card;

        public CFEMICardPaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFEMICardPaymentBuilder setCard(CFEMICard card) {
            this.card = card;
            return this;
        }

        public CFEMICardPayment build() throws CFInvalidArgumentException {
            // With both objects missing, SESSION_OBJECT_MISSING is thrown because the session is
            // checked first. The card error code is the same one that card payments use.
            if (session == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }
            if (card == null) {
                throw CFError.CARD_OBJECT_MISSING.getException();
            }
            return new CFEMICardPayment(session, card);
        }
    }
}
