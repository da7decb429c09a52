/*
 * Wraps a session and a card into a card payment; the base class supplies the theme and source
 * tagging. The builder holds three inputs and checks that session and card are present, in that
 * order, before calling the private constructor. The card's contents were already checked when it
 * was built, since a CFCard can come only from its builder.
 */
package com.cashfree.pg.core.api.card;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFCardPayment extends CFPayment {

    private final CFCard card;
    /**
     * If setSaveCardDetail is never called, the builder's field keeps Java's default of false and
     * that value is passed here.
     */
    private final boolean saveCardDetail;

    private CFCardPayment(CFSession cfSession, CFCard card, boolean saveCardDetail) {
        super(cfSession);
        this.card = card;
        this.saveCardDetail = saveCardDetail;
    }

    public CFCard getCard() {
        return card;
    }

    /**
     * Whether the user asked to save a new card for later payments. False for a saved card.
     */
    public boolean isSaveCardDetail() {
        return saveCardDetail;
    }

    @Override
    public String getDescription() {
        // The description holds only the payment label and the session's text. No card field is
        // included.
        return "Card Payment\n" + getCfSession().getDescription();
    }

    public static final class CFCardPaymentBuilder {
        private CFSession session;
        private CFCard card;
        private boolean saveCardDetail;

        public CFCardPaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFCardPaymentBuilder setCard(CFCard card) {
            this.card = card;
            return this;
        }

        public CFCardPaymentBuilder setSaveCardDetail(boolean saveCardDetail) {
            this.saveCardDetail = saveCardDetail;
            return this;
        }

        public CFCardPayment build() throws CFInvalidArgumentException {
            // The session is checked before the card, so a builder missing both reports
            // SESSION_OBJECT_MISSING.
            if (session == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }
            if (card == null) {
                throw CFError.CARD_OBJECT_MISSING.getException();
            }
            // Only null objects are rejected here; the boolean is passed through unchanged.
            return new CFCardPayment(session, card, saveCardDetail);
        }
    }
}
