/*
 * Single no-argument callback; ToolbarView runs it once the merchant logo settles.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

public interface Action {
    void onAction();
}
