/*
 * Checked exception that carries only a message and no cause.
 */
package com.cashfree.pg.base.exception;

public class CFException extends Exception {
    public CFException(String message) {
        super(message);
    }
}
