package com.cashfree.pg.core.api.exception;

/**
 * Thrown by the builders when a required value is missing or malformed.
 */
public class CFInvalidArgumentException extends CFException {
    public CFInvalidArgumentException(String message) {
        super(message);
    }
}
