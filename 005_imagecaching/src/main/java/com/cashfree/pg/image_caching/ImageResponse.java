/*
 * Callback pair through which a single image lookup reports its bytes or its failure.
 */
package com.cashfree.pg.image_caching;

public interface ImageResponse {
    void onImageFetchSuccess(byte[] imageArray);
    void onImageFetchFailure();
}
