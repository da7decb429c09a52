package com.cashfree.pg.core.hidden.network.response.models.config.emi;

/**
 * What one row of a bank's EMI list shows; the row's view type says which kind it is.
 */
public interface IEmiInfo {
}
