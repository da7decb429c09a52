package com.cashfree.pg.core.hidden.network;

import com.cashfree.pg.core.api.card.vault.DeleteSavedCardResponse;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

/**
 * Result of a saved-card delete, on any thread. A null error means there was no network
 * connection.
 */
public interface ISavedCardDeleteResponseListener {
    void onSuccess(DeleteSavedCardResponse deleteSavedCardResponse);

    void onFailure(CFErrorResponse cfErrorResponse);
}
