package com.cashfree.pg.core.hidden.network;

import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;

/**
 * Result of a config fetch. Either method may be called off the main thread, and a null error
 * means there was no network connection.
 */
public interface IConfigResponseListener {
    void onSuccess(ConfigResponse configResponse);

    void onFailure(CFErrorResponse cfErrorResponse);
}
