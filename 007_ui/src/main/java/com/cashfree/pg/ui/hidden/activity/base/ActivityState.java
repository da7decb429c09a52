/*
 * Lifecycle callbacks BaseActivity publishes, one constant per overridden method.
 */
package com.cashfree.pg.ui.hidden.activity.base;

public enum ActivityState {
    onCreate,
    onAttachedToWindow,
    onRestart,
    onStart,
    onResume,
    onPause,
    onDetachedFromWindow,
    onStop,
    onDestroy,
}
