/*
 * Buffers published events until a weakly held subscriber is present, then delivers them in
 * publish order and empties the buffer. Setting a subscriber flushes anything already waiting.
 */
package com.cashfree.pg.cf_analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

class CFAnalyticsEventBus {

    /**
     * Held weakly so that the bus does not keep the subscriber alive; it starts empty, so events
     * buffer until a subscriber is set.
     */
    private WeakReference<CFEventsSubscriber> subscriber = new WeakReference<>(null);
    private final ArrayList<CFAnalyticsEBEvent> eventBuffer;

    public CFAnalyticsEventBus() {
        eventBuffer = new ArrayList<>();
    }

    public void setSubscriber(WeakReference<CFEventsSubscriber> subscriber) {
        this.subscriber = subscriber;
        checkAndTriggerCallbacks();
    }

    public void publish(@NonNull String userEvent, @Nullable Map<String, String> extraData) {
        // Caps the buffer at 25 by dropping the oldest first: with 25 waiting, a 26th publish
        // removes the first event and keeps 25.
        if (eventBuffer.size() > 24)
            eventBuffer.remove(0);
        eventBuffer.add(new CFAnalyticsEBEvent(userEvent, extraData));
        checkAndTriggerCallbacks();
    }

    private void checkAndTriggerCallbacks() {
        if (subscriber.get() != null && eventBuffer.size() > 0) {
            for (CFAnalyticsEBEvent event : eventBuffer) {
                // Rechecked for each event because the referent can be cleared mid-loop; the
                // remaining events are then not delivered, but they are still cleared below.
                if (subscriber.get() != null)
                    subscriber.get().receivedEvent(event.event, event.eventData);
            }
            eventBuffer.clear();
        }
    }

    private static class CFAnalyticsEBEvent {
        String event;
        Map<String, String> eventData;

        public CFAnalyticsEBEvent(String userEvent, @Nullable Map<String, String> extraData) {
            this.event = userEvent;
            if (extraData != null)
                this.eventData = extraData;
            else
                this.eventData = Collections.emptyMap();
        }
    }
}
