/*
 * Unchecked exception built from a single cause text string.
 */
package com.cashfree.pg.ui.hidden.nfc.exception;

public class TlvException extends RuntimeException {

	public TlvException(String pCause) {
		super(pCause);
	}
}
