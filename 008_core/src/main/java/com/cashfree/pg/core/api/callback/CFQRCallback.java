package com.cashfree.pg.core.api.callback;

/**
 * Receives the QR image of a QR code payment, Base64-encoded. It may arrive on any thread.
 */
public interface CFQRCallback {
    void onQRFetched(String base64);
}
