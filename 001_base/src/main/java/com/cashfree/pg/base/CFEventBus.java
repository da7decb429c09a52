package com.cashfree.pg.base;

import java.util.LinkedHashSet;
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

    public void subscribe(CFEventCallback<O> cfEventCallback) {
        this.cfEventCallbacks.add(cfEventCallback);
    }

    public void unSubscribe(CFEventCallback<O> cfEventCallback) {
        this.cfEventCallbacks.remove(cfEventCallback);
    }

    public void removeAllSubscribers() {
        this.cfEventCallbacks.clear();
    }

    /**
     * Subscribers run on the executor, not the caller's thread. Each event is transformed once and
     * sent to callbacks in subscription order. Subscribing the same callback twice delivers only
     * once.
     */
    public synchronized void publishEvent(I event) {
        executorService.execute(() -> {
            O output = transformResponse(event);
            for (CFEventCallback<O> cfCallback : cfEventCallbacks) {
                cfCallback.onEvent(output);
            }
        });
    }

    public abstract O transformResponse(I response);
}
