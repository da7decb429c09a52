package com.cashfree.pg.core.hidden.nfc;

/**
 * The result of one card tap. The EMV card is null when the card could not be read: it left the
 * field, refused a command, or held no card number and expiry.
 */
public class NfcCardResponse {

    private final EmvCard emvCard;

    public NfcCardResponse(EmvCard emvCard) {
        this.emvCard = emvCard;
    }

    public EmvCard getEmvCard() {
        return emvCard;
    }

    public static class EmvCard {

        private final CardScheme type;
        private final String cardNumber;
        private final String expireDate;

        /**
         * The expiry is "MM/YY", the form the card form's expiry field takes.
         */
        public EmvCard(CardScheme type, String cardNumber, String expireDate) {
            this.type = type;
            this.cardNumber = cardNumber;
            this.expireDate = expireDate;
        }

        public CardScheme getType() {
            return type;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getExpireDate() {
            return expireDate;
        }
    }

    /**
     * Card schemes by the registered application provider id (RID) that starts their AIDs.
     */
    public enum CardScheme {
        VISA("Visa", "A000000003"),
        MASTERCARD("Mastercard", "A000000004"),
        AMEX("American Express", "A000000025"),
        RUPAY("RuPay", "A000000524"),
        DISCOVER("Discover", "A000000152"),
        UNKNOWN("Unknown", null);

        private final String name;
        private final String rid;

        CardScheme(String name, String rid) {
            this.name = name;
            this.rid = rid;
        }

        public String getName() {
            return name;
        }

        static CardScheme fromAid(String aid) {
            for (CardScheme scheme : values()) {
                if (scheme.rid != null && aid.startsWith(scheme.rid)) {
                    return scheme;
                }
            }
            return UNKNOWN;
        }
    }
}
