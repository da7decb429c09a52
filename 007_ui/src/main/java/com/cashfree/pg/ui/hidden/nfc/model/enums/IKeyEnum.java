/*
 * Contract for enums that expose an integer key through getKey.
 */
package com.cashfree.pg.ui.hidden.nfc.model.enums;

public interface IKeyEnum {

	int getKey();
}
