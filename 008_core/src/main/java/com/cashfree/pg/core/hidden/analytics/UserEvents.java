package com.cashfree.pg.core.hidden.analytics;

/**
 * The constant names are the event names sent to analytics. Only the "cfevent_" ones reach a
 * custom subscriber.
 */
public enum UserEvents {
    cfevent_checkout_open,
    cfevent_checkout_close,
    cfevent_payment_mode_focus,
    cfevent_payment_method_select,
    cfevent_payment_pay,
    cfevent_payment_started,
    cfevent_payment_ended,
    cfevent_payment_processing_error,
    cfevent_payment_initiation_error,
    cfevent_saved_card_fetch_error,
    cfevent_saved_card_delete_error,
    NFC_AVAILABLE,
    NFC_ENABLED,
    NFC_DISABLED,
    NFC_CARD_INFO_ENTRY_DONE
}
