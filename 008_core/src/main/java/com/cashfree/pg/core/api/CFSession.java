package com.cashfree.pg.core.api;

import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * One order's payment session: the session ID the merchant's backend got for the order, the
 * order ID and the environment they belong to.
 */
public final class CFSession implements IDescription {

    /**
     * The names are persisted and read back with valueOf, so they must not change.
     */
    public enum Environment {
        SANDBOX,
        PRODUCTION
    }

    private final String paymentSessionID;
    private final String orderId;
    private final Environment environment;

    private CFSession(String paymentSessionID, String orderId, Environment environment) {
        this.paymentSessionID = paymentSessionID;
        this.orderId = orderId;
        this.environment = environment;
    }

    public String getPaymentSessionID() {
        return paymentSessionID;
    }

    public String getOrderId() {
        return orderId;
    }

    public Environment getCFEnvironment() {
        return environment;
    }

    /**
     * The session ID is a credential, so it is left out.
     */
    @Override
    public String getDescription() {
        return "Order ID : " + orderId + "\nEnvironment : " + environment.name();
    }

    public static final class CFSessionBuilder {
        private String paymentSessionID;
        private String orderId;
        private Environment environment;

        public CFSessionBuilder setPaymentSessionID(String paymentSessionID) {
            this.paymentSessionID = paymentSessionID;
            return this;
        }

        public CFSessionBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public CFSessionBuilder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        /**
         * All three values are required.
         */
        public CFSession build() throws CFInvalidArgumentException {
            if (CFTextUtil.isEmpty(paymentSessionID)) {
                throw CFError.PAYMENT_SESSION_ID_MISSING.getException();
            }
            if (CFTextUtil.isEmpty(orderId)) {
                throw CFError.ORDER_ID_MISSING.getException();
            }
            if (environment == null) {
                throw CFError.ENVIRONMENT_MISSING.getException();
            }
            return new CFSession(paymentSessionID, orderId, environment);
        }
    }
}
