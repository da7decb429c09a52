/*
 * Pairs a card with an EMI bank and a tenure, and can be built only through CFEMICardBuilder. The
 * builder forwards card fields to an inner CFCardBuilder. Its build builds the card first, then
 * checks the bank name and then the tenure, so card errors are reported before EMI errors. The EMI
 * builder has no instrument ID setter, so the inner builder always takes the new-card path.
 */
package com.cashfree.pg.core.api.emicard;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A new card paid in instalments: the card, the bank's nick and the tenure in months.
 */
public final class CFEMICard {

    private final CFCard card;
    private final String bankName;
    /**
     * Always above zero once built, because build rejects 0 and negative values.
     */
    private final int emiTenure;

    private CFEMICard(CFCard card, String bankName, int emiTenure) {
        this.card = card;
        this.bankName = bankName;
        this.emiTenure = emiTenure;
    }

    public CFCard getCard() {
        return card;
    }

    public String getBankName() {
        return bankName;
    }

    public int getEMITenure() {
        return emiTenure;
    }

    public static final class CFEMICardBuilder {
        // The card fields go through the card builder, so they are checked as for a new card.
        private final CFCard.CFCardBuilder cardBuilder = new CFCard.CFCardBuilder();
        private String bankName;
        /**
         * An unset tenure stays 0, which build rejects.
         */
        private int emiTenure;

        /**
         * Each card setter returns this EMI builder, not the inner one, so a call chain keeps
         * access to the bank and tenure setters.
         */
        public CFEMICardBuilder setCardHolderName(String cardHolderName) {
            cardBuilder.setCardHolderName(cardHolderName);
            return this;
        }

        public CFEMICardBuilder setCardNumber(String cardNumber) {
            cardBuilder.setCardNumber(cardNumber);
            return this;
        }

        public CFEMICardBuilder setCardExpiryMonth(String cardExpiryMonth) {
            cardBuilder.setCardExpiryMonth(cardExpiryMonth);
            return this;
        }

        public CFEMICardBuilder setCardExpiryYear(String cardExpiryYear) {
            cardBuilder.setCardExpiryYear(cardExpiryYear);
            return this;
        }

        public CFEMICardBuilder setCVV(String cvv) {
            cardBuilder.setCVV(cvv);
            return this;
        }

        public CFEMICardBuilder setBankName(String bankName) {
            this.bankName = bankName;
            return this;
        }

        public CFEMICardBuilder setEMITenure(int emiTenure) {
            this.emiTenure = emiTenure;
            return this;
        }

        public CFEMICard build() throws CFInvalidArgumentException {
            // Because the card is built first, a missing CVV fails as CARD_CVV_MISSING even when
            // the bank name is also empty.
            CFCard card = cardBuilder.build();
            if (CFTextUtil.isEmpty(bankName)) {
                throw CFError.EMI_BANK_NAME_MISSING.getException();
            }
            // Example: setEMITenure(3) passes, while never calling the setter leaves 0 and throws
            // EMI_TENURE_INVALID.
            if (emiTenure <= 0) {
                throw CFError.EMI_TENURE_INVALID.getException();
            }
            return new CFEMICard(card, bankName, emiTenure);
        }
    }
}
