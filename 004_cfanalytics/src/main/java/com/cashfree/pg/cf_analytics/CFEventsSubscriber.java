/*
 * Callback that receives an event name together with optional string data.
 */
package com.cashfree.pg.cf_analytics;

import androidx.annotation.Nullable;

import java.util.Map;

public interface CFEventsSubscriber {
    void receivedEvent(String event,@Nullable Map<String, String> eventData);
}
