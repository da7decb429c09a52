/*
 * An abstract event bus that converts each published input through transformResponse and hands the
 * result to every subscribed callback, running both steps later on the supplied executor.
 * Subscribers are kept in an insertion-ordered set guarded by the instance lock. Subscribing the
 * same callback twice has no effect, and callbacks run in the order they were first added.
 */
package com.cashfree.pg.base;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class CFEventBus<I, O> {
    public interface CFEventCallback<T> {
        void onEvent(T event);
    }

    protected final LinkedHashSet<CFEventCallback<O>> cfEventCallbacks;

    protected final ExecutorService executorService;

    public CFEventBus(ExecutorService executorService) {
        this.executorService = executorService;
        this.cfEventCallbacks = new LinkedHashSet<>();
    }

    public synchronized void subscribe(CFEventCallback<O> cfEventCallback) {
        this.cfEventCallbacks.add(cfEventCallback);
    }

    public synchronized void unSubscribe(CFEventCallback<O> cfEventCallback) {
        this.cfEventCallbacks.remove(cfEventCallback);
    }

    public synchronized void removeAllSubscribers() {
        this.cfEventCallbacks.clear();
    }

    /**
     * The lock is held only while the task is queued, so transformResponse runs outside it and the
     * call returns before any callback runs.
     */
    public synchronized void publishEvent(I event) {
        executorService.execute(() -> {
            O output = transformResponse(event);
            // A copy taken under the lock, so a subscriber added or removed meanwhile on another
            // thread does not break the loop.
            List<CFEventCallback<O>> callbacks;
            synchronized (this) {
                callbacks = new ArrayList<>(cfEventCallbacks);
            }
            for (CFEventCallback<O> cfCallback : callbacks) {
                cfCallback.onEvent(output);
            }
        });
    }

    public abstract O transformResponse(I response);
}
