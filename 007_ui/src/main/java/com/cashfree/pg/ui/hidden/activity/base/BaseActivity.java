/*
 * Base activity that republishes each Android lifecycle callback as an ActivityState on a
 * LifecycleObserverBus, which each instance creates with its own single-thread executor.
 * Start-side events are published after the superclass call and stop-side events before it, so
 * subscribers see the activity already up or still intact. On destroy, the subclass's view model,
 * when present, is cleared before the superclass teardown.
 */
package com.cashfree.pg.ui.hidden.activity.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.ui.hidden.viewModel.BaseViewModel;

import java.util.concurrent.Executors;

public abstract class BaseActivity extends AppCompatActivity {

    protected LifecycleObserverBus lifecycleObserver;

    protected BaseActivity() {
        lifecycleObserver = new LifecycleObserverBus(Executors.newSingleThreadExecutor());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleObserver.publishEvent(ActivityState.onCreate);
    }

    /**
     * May return null; onDestroy then skips clearing.
     */
    abstract protected BaseViewModel getViewModel();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        lifecycleObserver.publishEvent(ActivityState.onAttachedToWindow);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifecycleObserver.publishEvent(ActivityState.onRestart);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleObserver.publishEvent(ActivityState.onStart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleObserver.publishEvent(ActivityState.onResume);
    }

    @Override
    protected void onPause() {
        lifecycleObserver.publishEvent(ActivityState.onPause);
        super.onPause();
    }

    @Override
    public void onDetachedFromWindow() {
        lifecycleObserver.publishEvent(ActivityState.onDetachedFromWindow);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onStop() {
        lifecycleObserver.publishEvent(ActivityState.onStop);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleObserver.publishEvent(ActivityState.onDestroy);
        // Runs after the onDestroy event is published, so subscribers are notified before the view
        // model is cleared.
        if (getViewModel() != null) {
            getViewModel().onClear();
        }
        super.onDestroy();
    }
}
