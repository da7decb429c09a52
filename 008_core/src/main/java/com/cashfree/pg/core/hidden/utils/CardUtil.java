package com.cashfree.pg.core.hidden.utils;

import java.util.Calendar;

public class CardUtil {

    public static String getCardNumberSanitised(String cardNumber) {
        return cardNumber.replaceAll("[^0-9]", "");
    }

    /**
     * Never null; formatted and partial numbers are read by their digits.
     */
    public static CardType getCardType(String cardNumber) {
        String digits = getCardNumberSanitised(cardNumber);
        for (CardType cardType : CardType.values()) {
            if (cardType.matches(digits)) {
                return cardType;
            }
        }
        return CardType.UNKNOWN;
    }

    /**
     * Groups the digits with single spaces as the brand does, dropping digits beyond its longest
     * number. Formatting a formatted text changes nothing, so a text watcher that sets the result
     * sees isUpdated false on its second pass. The cursor stays after the same number of digits.
     */
    public static CardFormatResult getCardNumberFormatted(String text, int cursorPosition) {
        int[] groups = getCardType(text).getGroups();
        String digits = getCardNumberSanitised(text);
        int digitsBeforeCursor = getCardNumberSanitised(text.substring(0, Math.max(0, Math.min(cursorPosition, text.length())))).length();

        StringBuilder formatted = new StringBuilder();
        int cursor = 0;
        int index = 0;
        for (int group : groups) {
            if (index == digits.length()) {
                break;
            }
            // A space opens each group after the first, so there is never a trailing one.
            if (index > 0) {
                formatted.append(' ');
            }
            for (int end = index + group; index < end && index < digits.length(); index++) {
                formatted.append(digits.charAt(index));
                if (index < digitsBeforeCursor) {
                    cursor = formatted.length();
                }
            }
        }
        String result = formatted.toString();
        return new CardFormatResult(!result.equals(text), result, cursor);
    }

    /**
     * "MM/YY" with a month from 01 to 12, not earlier than the current month.
     */
    public static boolean isValidDateInMMYY(String date) {
        if (!date.matches("(0[1-9]|1[0-2])/[0-9]{2}")) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = 2000 + Integer.parseInt(date.substring(3));
        int month = Integer.parseInt(date.substring(0, 2));
        int currentYear = now.get(Calendar.YEAR);
        return year > currentYear || (year == currentYear && month >= now.get(Calendar.MONTH) + 1);
    }

    public static final class CardFormatResult {
        private final boolean updated;
        private final String formattedNumber;
        private final int cursorPosition;

        CardFormatResult(boolean updated, String formattedNumber, int cursorPosition) {
            this.updated = updated;
            this.formattedNumber = formattedNumber;
            this.cursorPosition = cursorPosition;
        }

        public boolean isUpdated() {
            return updated;
        }

        public String getFormattedNumber() {
            return formattedNumber;
        }

        public int getCursorPosition() {
            return cursorPosition;
        }
    }
}
