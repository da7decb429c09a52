/*
 * Immutable value for a pay later payment, created only through the nested builder, which checks
 * both fields before the private constructor runs; CFPayLaterPayment then carries it alongside the
 * session.
 */
package com.cashfree.pg.core.api.paylater;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A pay later provider, by its nick from the checkout configuration, and the phone number its account uses.
 */
public final class CFPayLater {

    private final String provider;
    private final String phone;

    private CFPayLater(String provider, String phone) {
        this.provider = provider;
        this.phone = phone;
    }

    public String getProvider() {
        return provider;
    }

    public String getPhone() {
        return phone;
    }

    public static final class CFPayLaterBuilder {
        private String provider;
        private String phone;

        public CFPayLaterBuilder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public CFPayLaterBuilder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        /**
         * Provider is checked before phone, so a builder with both empty throws the provider
         * message; each call makes a new instance from the builder's current fields, so one
         * builder can build again after a setter changes.
         */
        public CFPayLater build() throws CFInvalidArgumentException {
            if (CFTextUtil.isEmpty(provider)) {
                throw CFError.PROVIDER_MISSING.getException();
            }
            if (CFTextUtil.isEmpty(phone)) {
                throw CFError.PHONE_MISSING.getException();
            }
            return new CFPayLater(provider, phone);
        }
    }
}
