package com.cashfree.pg.core.hidden.network.response.models.config.emi;

/**
 * The row kinds of a bank's EMI list; the UI uses the ordinal as the view type.
 */
public enum EMIViewType {
    EMIPlan,
    EMICard
}
