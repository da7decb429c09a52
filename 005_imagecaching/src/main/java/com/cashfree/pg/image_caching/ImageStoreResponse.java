/*
 * Single callback that signals a batch store request has ended.
 */
package com.cashfree.pg.image_caching;

public interface ImageStoreResponse {
    void onComplete();
}
