/*
 * Callbacks a RestApi call uses to report start, outcome, cancellation, offline state and finish.
 */
package com.cashfree.pg.network;

public interface ResponseListener {
    public void onStart();

    public void onResponse(byte[] response);

    public void onError(byte[] errorResponse);

    public void onFinish();

    public void onRequestCancelled();

    public void onErrorAfterRetry();

    public void onNetworkNotConnected();
}
