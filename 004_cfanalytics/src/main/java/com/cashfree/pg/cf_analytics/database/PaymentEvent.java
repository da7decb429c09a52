/*
 * Groups one payment session's metadata (token, environment, SDK version, release, source, request
 * id, contexts, timestamp) with the user events and logged exceptions attached to it.
 * fromCFPaymentEvent copies a CFPaymentEvent and starts with an empty event list, and callers then
 * fill the lists through the setters. Both lists are held by reference, so changes made through a
 * returned list show up in this object.
 */
package com.cashfree.pg.cf_analytics.database;

import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;

import java.util.ArrayList;
import java.util.List;

public final class PaymentEvent {
    private final String environment;
    private final String token;
    private final String sdkVersion;
    private final String release;
    private final String source;
    private final String requestId;
    private final String contexts;
    private final long timestamp;
    private List<CFDbEvent> cfDbEventList;
    /**
     * Stays null until setCfLoggedExceptions is called, because the constructor does not set it.
     */
    private List<CFLoggedException> cfLoggedExceptions;

    /**
     * The parameter order differs from the field order: token comes first and release follows
     * requestId, so positional callers must match this signature rather than the field list.
     */
    public PaymentEvent(String token,
                        String environment,
                        String sdkVersion,
                        String source,
                        String requestId,
                        String release,
                        String contexts,
                        long timestamp,
                        List<CFDbEvent> cfDbEventList) {
        this.token = token;
        this.environment = environment;
        this.sdkVersion = sdkVersion;
        this.source = source;
        this.requestId = requestId;
        this.release = release;
        this.contexts = contexts;
        this.timestamp = timestamp;
        this.cfDbEventList = cfDbEventList;
    }

    public static PaymentEvent fromCFPaymentEvent(CFPaymentEvent cfPaymentEvent) {
        // Starts with a fresh mutable ArrayList, so events can be appended through
        // getCfDbEventList() without calling the setter; the exception list is left null.
        return new PaymentEvent(
                cfPaymentEvent.getToken(),
                cfPaymentEvent.getEnvironment(),
                cfPaymentEvent.getSdkVersion(),
                cfPaymentEvent.getSource(),
                cfPaymentEvent.getRequestId(),
                cfPaymentEvent.getRelease(),
                cfPaymentEvent.getContexts(),
                cfPaymentEvent.getTimestamp(),
                new ArrayList<>()
        );
    }

    public String getRequestId() {
        return requestId;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSource() {
        return source;
    }

    public List<CFDbEvent> getCfDbEventList() {
        return cfDbEventList;
    }

    public void setCfDbEventList(List<CFDbEvent> cfDbEventList) {
        this.cfDbEventList = cfDbEventList;
    }

    public List<CFLoggedException> getCfLoggedExceptions() {
        return cfLoggedExceptions;
    }

    public void setCfLoggedExceptions(List<CFLoggedException> cfLoggedExceptions) {
        this.cfLoggedExceptions = cfLoggedExceptions;
    }

    public String getRelease() {
        return release;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public String getContexts() {
        return contexts;
    }

    @Override
    public String toString() {
        // The lists print through their own toString. CFDbEvent overrides it, while
        // CFLoggedException does not, so exceptions appear as default object text. Environment is
        // the only string printed without quotes.
        return "PaymentEvent{" +
                "environment=" + environment +
                ", token='" + token + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", release='" + release + '\'' +
                ", source='" + source + '\'' +
                ", requestId='" + requestId + '\'' +
                ", contexts='" + contexts + '\'' +
                ", timestamp=" + timestamp +
                ", cfDbEventList=" + cfDbEventList +
                ", cfLoggedExceptions=" + cfLoggedExceptions +
                '}';
    }
}
