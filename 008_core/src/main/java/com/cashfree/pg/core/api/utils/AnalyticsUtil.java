package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.hidden.analytics.UserEvents;

import java.util.Map;

/**
 * Hands events to the analytics service. Events are tagged with the stored payment session ID,
 * the token their payment event is uploaded under.
 */
public class AnalyticsUtil {

    public static void addEvent(UserEvents userEvent) {
        addEvent(userEvent, null);
    }

    /**
     * The map may gain a timestamp entry on its way to a subscriber.
     */
    public static void addEvent(UserEvents userEvent, Map<String, String> extraData) {
        CFAnalyticsService.getInstance().addEvent(userEvent.name(), CFPersistence.getInstance().getPaymentSessionID(), extraData);
    }

    public static void addPaymentEvent(CFPaymentEvent cfPaymentEvent) {
        CFAnalyticsService.getInstance().addPaymentEvent(cfPaymentEvent);
    }
}
