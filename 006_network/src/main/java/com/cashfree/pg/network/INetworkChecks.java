/*
 * Lets callers tell the API classes whether a network connection is available.
 */
package com.cashfree.pg.network;

public interface INetworkChecks {
    boolean isNetworkConnected();
}
