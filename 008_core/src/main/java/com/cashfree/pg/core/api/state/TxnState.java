/*
 * Two transaction outcomes, stored by name in CFPersistence.
 */
package com.cashfree.pg.core.api.state;

public enum TxnState {
    SUCCESS,
    FAILED
}
