/*
 * Builds a checked, immutable wallet value. Callers fill the nested builder and call build, which
 * rejects an empty provider and then an empty phone before calling the private constructor. Since
 * the constructor is private and the fields are final, any CFWallet made outside this class has
 * passed both checks.
 */
package com.cashfree.pg.core.api.wallet;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A wallet, by its nick from the checkout configuration, and the phone number its account uses.
 */
public final class CFWallet {

    private final String provider;
    private final String phone;

    private CFWallet(String provider, String phone) {
        this.provider = provider;
        this.phone = phone;
    }

    public String getProvider() {
        return provider;
    }

    public String getPhone() {
        return phone;
    }

    public static final class CFWalletBuilder {
        private String provider;
        private String phone;

        public CFWalletBuilder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public CFWalletBuilder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        /**
         * Provider is tested first, so when both values are empty the caller gets
         * PROVIDER_MISSING; what counts as empty is whatever CFTextUtil.isEmpty decides.
         */
        public CFWallet build() throws CFInvalidArgumentException {
            if (CFTextUtil.isEmpty(provider)) {
                throw CFError.PROVIDER_MISSING.getException();
            }
            if (CFTextUtil.isEmpty(phone)) {
                throw CFError.PHONE_MISSING.getException();
            }
            return new CFWallet(provider, phone);
        }
    }
}
