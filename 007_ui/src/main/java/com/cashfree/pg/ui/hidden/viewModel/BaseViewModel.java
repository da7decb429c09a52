/*
 * Abstract base whose onClear hook does nothing unless a subclass overrides it.
 */
package com.cashfree.pg.ui.hidden.viewModel;

public abstract class BaseViewModel {

    public void onClear(){

    }
}
