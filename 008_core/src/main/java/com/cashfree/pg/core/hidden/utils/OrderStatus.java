package com.cashfree.pg.core.hidden.utils;

/**
 * An order's status as the backend reports it. ACTIVE means still awaiting payment; EXPIRED and
 * TERMINATED orders can no longer be paid.
 */
public enum OrderStatus {
    ACTIVE,
    PAID,
    EXPIRED,
    TERMINATED
}
