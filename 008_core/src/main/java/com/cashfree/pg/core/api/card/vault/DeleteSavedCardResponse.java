package com.cashfree.pg.core.api.card.vault;

/**
 * A successful saved-card delete. It carries no data: the caller already knows which card it
 * deleted.
 */
public class DeleteSavedCardResponse {
}
