/*
 * Serializable base whose toString prints the object's fields by reflection through Commons Lang
 * ToStringBuilder.
 */
package com.cashfree.pg.ui.hidden.nfc.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class AbstractData implements Serializable {
	private static final long	serialVersionUID = -456811026151402726L;
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
}
