/*
 * Holds card data for a card payment. Only CFCardBuilder can create it, because the constructor is
 * private. The builder collects values through unchecked setters; build then uses the instrument
 * ID to choose between saved-card and new-card rules, enforces the fields that kind needs, and
 * copies the builder's values into the card. Values are stored exactly as given, with no trimming.
 */
package com.cashfree.pg.core.api.card;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A new card (holder name, number, expiry as "MM" and "YY", CVV) or a saved card (instrument ID
 * and CVV). Formats are left to the backend, whose errors name the bad field.
 */
public final class CFCard {

    private final String cardHolderName;
    private final String cardNumber;
    private final String cardExpiryMonth;
    private final String cardExpiryYear;
    private final String cvv;
    private final String instrumentId;

    /**
     * Copies every builder field, including ones build did not require. A saved card built with a
     * card number also set keeps that number.
     */
    private CFCard(CFCardBuilder builder) {
        cardHolderName = builder.cardHolderName;
        cardNumber = builder.cardNumber;
        cardExpiryMonth = builder.cardExpiryMonth;
        cardExpiryYear = builder.cardExpiryYear;
        cvv = builder.cvv;
        instrumentId = builder.instrumentId;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardExpiryMonth() {
        return cardExpiryMonth;
    }

    public String getCardExpiryYear() {
        return cardExpiryYear;
    }

    public String getCVV() {
        return cvv;
    }

    /**
     * Null for a new card.
     */
    public String getInstrumentId() {
        return instrumentId;
    }

    /**
     * Mutable builder. Each field starts null and stays null until its setter is called.
     */
    public static final class CFCardBuilder {
        private String cardHolderName;
        private String cardNumber;
        private String cardExpiryMonth;
        private String cardExpiryYear;
        private String cvv;
        private String instrumentId;

        public CFCardBuilder setCardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;
            return this;
        }

        public CFCardBuilder setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        public CFCardBuilder setCardExpiryMonth(String cardExpiryMonth) {
            this.cardExpiryMonth = cardExpiryMonth;
            return this;
        }

        public CFCardBuilder setCardExpiryYear(String cardExpiryYear) {
            this.cardExpiryYear = cardExpiryYear;
            return this;
        }

        public CFCardBuilder setCVV(String cvv) {
            this.cvv = cvv;
            return this;
        }

        public CFCardBuilder setInstrumentId(String instrumentId) {
            this.instrumentId = instrumentId;
            return this;
        }

        /**
         * The CVV is always required. With an instrument ID the card is a saved one and needs
         * nothing else; otherwise holder name, number and expiry are required.
         */
        public CFCard build() throws CFInvalidArgumentException {
            // The CVV is checked first, so a builder with nothing set fails with CARD_CVV_MISSING
            // rather than with a card-field error.
            if (CFTextUtil.isEmpty(cvv)) {
                throw CFError.CARD_CVV_MISSING.getException();
            }
            // Example: instrument ID "ins_1" with CVV "123" passes even with every other field
            // null. With an empty instrument ID and a CVV set, the checks run holder name, number,
            // month and year in turn and stop at the first empty one.
            if (CFTextUtil.isEmpty(instrumentId)) {
                if (CFTextUtil.isEmpty(cardHolderName)) {
                    throw CFError.CARD_HOLDER_NAME_MISSING.getException();
                }
                if (CFTextUtil.isEmpty(cardNumber)) {
                    throw CFError.CARD_NUMBER_MISSING.getException();
                }
                if (CFTextUtil.isEmpty(cardExpiryMonth)) {
                    throw CFError.CARD_EXPIRY_MONTH_MISSING.getException();
                }
                if (CFTextUtil.isEmpty(cardExpiryYear)) {
                    throw CFError.CARD_EXPIRY_YEAR_MISSING.getException();
                }
            }
            // The constructor reads the builder's fields directly, so the card captures their
            // values as they are at this moment.
            return new CFCard(this);
        }
    }
}
