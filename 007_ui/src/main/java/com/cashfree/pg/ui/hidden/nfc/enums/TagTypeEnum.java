/*
 * Two tag kinds, primitive and constructed, as enum constants.
 */
package com.cashfree.pg.ui.hidden.nfc.enums;

public enum TagTypeEnum {

	PRIMITIVE, CONSTRUCTED;
}
