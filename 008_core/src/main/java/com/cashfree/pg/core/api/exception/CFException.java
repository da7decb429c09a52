package com.cashfree.pg.core.api.exception;

/**
 * Checked exception for a payment the core cannot start.
 */
public class CFException extends Exception {
    public CFException(String message) {
        super(message);
    }
}
