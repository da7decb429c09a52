/*
 * Six kinds of tag value format, as plain enum constants.
 */
package com.cashfree.pg.ui.hidden.nfc.enums;

public enum TagValueTypeEnum {
	BINARY,
	NUMERIC,
	TEXT,
	MIXED,
	DOL,
	TEMPLATE
}
