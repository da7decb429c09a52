package com.cashfree.pg.core.api.netbanking;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A bank, by the code the checkout configuration gives it.
 */
public final class CFNetBanking {

    private final int bankCode;

    private CFNetBanking(int bankCode) {
        this.bankCode = bankCode;
    }

    public int getBankCode() {
        return bankCode;
    }

    public static final class CFNetBankingBuilder {
        private int bankCode;

        public CFNetBankingBuilder setBankCode(int bankCode) {
            this.bankCode = bankCode;
            return this;
        }

        /**
         * Bank codes are positive; an unset code is 0.
         */
        public CFNetBanking build() throws CFInvalidArgumentException {
            if (bankCode <= 0) {
                throw CFError.BANK_CODE_INVALID.getException();
            }
            return new CFNetBanking(bankCode);
        }
    }
}
