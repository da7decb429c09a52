/*
 * Outcomes CFNativeCallbackEventBus delivers: payment verified or payment failed.
 */
package com.cashfree.pg.ui.hidden.channel;

public enum CFNativeCallbackEvents {
    onVerify,
    onFailure;
}
