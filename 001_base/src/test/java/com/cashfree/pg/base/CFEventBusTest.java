package com.cashfree.pg.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CFEventBusTest {

    @Test
    public void eachEventIsTransformedOnceAndDeliveredInSubscriptionOrder() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AtomicInteger transforms = new AtomicInteger();
        CFEventBus<Integer, String> bus = new CFEventBus<Integer, String>(executor) {
            @Override
            public String transformResponse(Integer response) {
                transforms.incrementAndGet();
                return "event " + response;
            }
        };
        List<String> received = new ArrayList<>();
        CFEventBus.CFEventCallback<String> first = event -> received.add("first " + event);
        CFEventBus.CFEventCallback<String> second = event -> received.add("second " + event);
        CFEventBus.CFEventCallback<String> gone = event -> received.add("gone " + event);
        bus.subscribe(first);
        bus.subscribe(second);
        bus.subscribe(first);
        bus.subscribe(gone);
        bus.unSubscribe(gone);

        bus.publishEvent(1);
        bus.publishEvent(2);
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);

        assertEquals(List.of("first event 1", "second event 1", "first event 2", "second event 2"), received);
        assertEquals(2, transforms.get());
    }
}
