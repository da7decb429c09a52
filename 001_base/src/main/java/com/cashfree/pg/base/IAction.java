/*
 * A single-method callback that receives one value and returns nothing.
 */
package com.cashfree.pg.base;

public interface IAction<T>{
    public void onAction(T value);
}
