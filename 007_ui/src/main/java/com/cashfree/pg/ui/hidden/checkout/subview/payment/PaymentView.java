/*
 * Contract for a collapsible payment section: open, close, report open state.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

public abstract class PaymentView {

    public abstract void close();

    public abstract boolean isOpen();

    public abstract void open();
}
