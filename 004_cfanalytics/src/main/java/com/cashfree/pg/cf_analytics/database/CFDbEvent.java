/*
 * Immutable record for one row of the user event table, built either directly or from a
 * CFAnalyticsEvent through fromCFEvent. The getters expose each stored field, and toString prints
 * all of them.
 */
package com.cashfree.pg.cf_analytics.database;

import com.cashfree.pg.cf_analytics.event.CFAnalyticsEvent;

public final class CFDbEvent {
    private final String token;
    private final String name;
    private final String networkType;
    private final String memoryAvailable;
    private final String extraParameters;
    private final long timestamp;

    public CFDbEvent(String token, String name, String networkType, String memoryAvailable, String extraParameters, long timestamp) {
        this.token = token;
        this.name = name;
        this.networkType = networkType;
        this.memoryAvailable = memoryAvailable;
        this.extraParameters = extraParameters;
        this.timestamp = timestamp;
    }

    /**
     * Copies the fields in constructor order: order token, event name, network type, free RAM, the
     * extra data rendered by extraDataToString, and the event timestamp. Five of these arguments
     * are Strings, so the compiler would not catch two of them being swapped.
     */
    public static CFDbEvent fromCFEvent(CFAnalyticsEvent cfAnalyticsEvent) {
        return new CFDbEvent(
                cfAnalyticsEvent.getOrderToken(),
                cfAnalyticsEvent.getEventName(),
                cfAnalyticsEvent.getNetworkType(),
                cfAnalyticsEvent.getFreeRam(),
                cfAnalyticsEvent.extraDataToString(),
                cfAnalyticsEvent.getTimeStamp()
        );
    }

    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getMemoryAvailable() {
        return memoryAvailable;
    }

    public String getExtraParameters() {
        return extraParameters;
    }

    @Override
    public String toString() {
        // Prints the token and every other field verbatim, with the strings quoted and the
        // timestamp unquoted.
        return "CFDbEvent{" +
                "token='" + token + '\'' +
                ", name='" + name + '\'' +
                ", networkType='" + networkType + '\'' +
                ", memoryAvailable='" + memoryAvailable + '\'' +
                ", extraParameters='" + extraParameters + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
