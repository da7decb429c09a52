/*
 * Contract for types that can supply a text description of themselves.
 */
package com.cashfree.pg.base;

public interface IDescription {
    String getDescription();
}
