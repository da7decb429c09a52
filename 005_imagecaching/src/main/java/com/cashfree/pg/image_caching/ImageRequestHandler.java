/*
 * Resolves image URLs to bytes by checking the SQLite store first and falling back to one network
 * request per missing URL. Single lookups report success or failure to an optional listener and
 * cache the fetched bytes. Batch stores fetch every uncached URL and fire one completion after all
 * of those requests have ended. All database work runs on the store's executor, and network
 * requests are given that same executor.
 */
package com.cashfree.pg.image_caching;

import androidx.annotation.Nullable;

import com.cashfree.pg.image_caching.database.ImageCachingDatabase;
import com.cashfree.pg.image_caching.network.ImageNetworkRequest;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.ResponseListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageRequestHandler {

    public void getImage(String url, @Nullable ImageResponse resultListener, INetworkChecks networkChecks,
                         ImageCachingDatabase imageCachingDatabase) {

        // The lookup runs on the database executor, so on a cache hit the listener is called on
        // that thread rather than on the caller's.
        imageCachingDatabase.getImageFromUrl(url, imageArray -> {
            if (imageArray != null) {
                sendSuccessResponse(imageArray, resultListener);
            } else {
                ResponseListener responseListener = new ResponseListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(byte[] response) {
                        // Fetched bytes are queued for insert and a cleanup is queued after them.
                        // The listener then gets the bytes without waiting for either.
                        imageCachingDatabase.addImage(url, response, System.currentTimeMillis() / 1000L);
                        imageCachingDatabase.performCleanup();
                        sendSuccessResponse(response, resultListener);
                    }

                    @Override
                    public void onError(byte[] errorResponse) {
                        // Every failure path ends in the same onImageFetchFailure call, and a null
                        // listener makes all outcomes silent.
                        sendFailureResponse(resultListener);
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onRequestCancelled() {
                        sendFailureResponse(resultListener);
                    }

                    @Override
                    public void onErrorAfterRetry() {
                        sendFailureResponse(resultListener);
                    }

                    @Override
                    public void onNetworkNotConnected() {
                        sendFailureResponse(resultListener);
                    }
                };

                ImageNetworkRequest imageNetworkRequest = new ImageNetworkRequest(url, imageCachingDatabase.getExecutorService());
                imageNetworkRequest.setResponseListener(responseListener);
                imageNetworkRequest.setNetworkChecks(networkChecks);
                imageNetworkRequest.execute(url);
            }

        });
    }

    public void storeImage(List<String> urlList,
                           ImageStoreResponse imageStoreResponse,
                           INetworkChecks networkChecks,
                           ImageCachingDatabase imageCachingDatabase) {

        imageCachingDatabase.getImageListNotPresent(urlList, notPresentList -> {

            // Everything is already cached, nothing to fetch
            if (notPresentList.isEmpty()) {
                // Needed because with no requests sendResponse never runs, so onComplete would
                // otherwise never fire.
                imageStoreResponse.onComplete();
                return;
            }

            // Call Network Calls
            AtomicInteger endedCount = new AtomicInteger();
            // Example: with [a, b, c] requested and b already stored, two requests start.
            // onComplete fires when the second of them ends, whether it succeeds or fails.
            for (int i = 0; i < notPresentList.size(); i++) {

                // A per-iteration copy, because the anonymous listener can only capture an
                // effectively final index.
                int finalI = i;
                ResponseListener responseListener = new ResponseListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(byte[] response) {
                        // Only successful responses are written. The insert is queued on the
                        // executor, so it may still be pending when onComplete fires.
                        imageCachingDatabase.addImage(notPresentList.get(finalI), response, System.currentTimeMillis() / 1000L);
                        // Success, error, cancellation, retry exhaustion and no network each count
                        // as one ended request; onStart and onFinish do not count.
                        sendResponse(endedCount, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onError(byte[] errorResponse) {
                        sendResponse(endedCount, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onRequestCancelled() {
                        sendResponse(endedCount, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onErrorAfterRetry() {
                        sendResponse(endedCount, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onNetworkNotConnected() {
                        sendResponse(endedCount, notPresentList, imageStoreResponse);
                    }
                };

                ImageNetworkRequest imageNetworkRequest = new ImageNetworkRequest(notPresentList.get(finalI), imageCachingDatabase.getExecutorService());
                imageNetworkRequest.setResponseListener(responseListener);
                imageNetworkRequest.setNetworkChecks(networkChecks);
                imageNetworkRequest.execute(notPresentList.get(i));
            }
        });
    }

    /**
     * Counts the requests that ended. onComplete fires once, when the last of them ends, in
     * whatever order they finish.
     */
    private void sendResponse(AtomicInteger endedCount, List<String> notPresentList, ImageStoreResponse imageStoreResponse) {
        // incrementAndGet is atomic, so two requests ending on different threads cannot read the
        // same count and then fire twice or skip the final call.
        if (endedCount.incrementAndGet() == notPresentList.size()) {
            imageStoreResponse.onComplete();
        }
    }

    private void sendSuccessResponse(byte[] imageArray, @Nullable ImageResponse resultListener) {
        if (resultListener != null) {
            resultListener.onImageFetchSuccess(imageArray);
        }
    }

    private void sendFailureResponse(@Nullable ImageResponse resultListener) {
        if (resultListener != null) {
            resultListener.onImageFetchFailure();
        }
    }
}
