/*
 * Three ways to send analytics: by order token, by payment session id, or by token plus type.
 */
package com.cashfree.pg.cf_analytics.handler;

public interface IAnalyticsHandler {
    void sendData(final String token);
    void sendDataWithSessionID(final String sessionID);
    void sendDataWithTokenAndType(final String token, final String type);
}
