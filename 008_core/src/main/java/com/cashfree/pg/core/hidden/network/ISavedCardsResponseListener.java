package com.cashfree.pg.core.hidden.network;

import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

/**
 * Result of a saved-cards fetch, on any thread. A null error means there was no network
 * connection.
 */
public interface ISavedCardsResponseListener {
    void onSuccess(SavedCardsResponse savedCardsResponse);

    void onFailure(CFErrorResponse cfErrorResponse);
}
