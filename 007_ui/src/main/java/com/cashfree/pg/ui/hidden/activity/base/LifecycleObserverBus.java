/*
 * Event bus for ActivityState values; the identity transformResponse hands each published state to
 * subscribers unchanged.
 */
package com.cashfree.pg.ui.hidden.activity.base;

import com.cashfree.pg.base.CFEventBus;

import java.util.concurrent.ExecutorService;

public class LifecycleObserverBus extends CFEventBus<ActivityState, ActivityState> {
    public LifecycleObserverBus(ExecutorService executorService) {
        super(executorService);
    }

    @Override
    public ActivityState transformResponse(ActivityState activityState) {
        return activityState;
    }
}
