package com.cashfree.pg.core.hidden.utils;

/**
 * An order's status as the backend reports it. ACTIVE means still awaiting payment.
 */
public enum OrderStatus {
    ACTIVE,
    PAID,
    EXPIRED
}
