/*
 * Entry point for the image cache. A process-wide instance bundles a SQLite-backed store, a
 * request handler and the network checks, and forwards lookups, batch prefetches and direct
 * inserts to them. getInstance returns whatever the last initialize call built, so initialize must
 * run first. Batch stores send their completion through a wrapper that queues a database cleanup
 * before notifying the caller.
 */
package com.cashfree.pg.image_caching;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.image_caching.database.ImageCachingDatabase;
import com.cashfree.pg.network.INetworkChecks;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class ImageCachingService {

    private static ImageCachingService INSTANCE;
    private final ImageCachingDatabase imageCachingDatabase;
    private final ImageRequestHandler imageRequestHandler;
    private final INetworkChecks networkChecks;
    private LruCache<String, Bitmap> memoryCache;

    private ImageCachingService(Context context, INetworkChecks networkChecks, ExecutorService executorService) {
        this.imageCachingDatabase = new ImageCachingDatabase(context, executorService);
        this.imageRequestHandler = new ImageRequestHandler();
        this.networkChecks = networkChecks;
        initMemoryCache();
    }

    private void initMemoryCache() {
        // Free heap in kilobytes. The cache size and sizeOf both use kilobytes, so their units
        // match.
        final int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
        // Uses a sixteenth of free heap, with a 2048 KB floor. For example, 65536 KB free gives
        // 4096, while 16000 KB free gives 1000, which is raised to 2048.
        final int cacheSize = Math.max(freeMemory / 16, 2048);

        CFLoggerService.getInstance().v(ImageCachingService.class.getSimpleName(), String.valueOf(cacheSize));

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, @NonNull String key, @NonNull Bitmap oldValue, @Nullable Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                CFLoggerService.getInstance().v(ImageCachingService.class.getSimpleName(), "evicting : " + key);
                // LruCache calls this on eviction and also when an entry is removed or replaced,
                // so the old bitmap's memory is released in each case.
                oldValue.recycle();
            }
        };
    }

    public static synchronized void initialize(Context context, INetworkChecks networkChecks, ExecutorService executorService) {
        INSTANCE = new ImageCachingService(context, networkChecks, executorService);
    }

    public static ImageCachingService getInstance() {
        return INSTANCE;
    }

    public void storeImage(List<String> listOfUrl, ImageStoreResponse imageStoreResponse) {
        // Null or empty input completes at once and skips both the network and the cleanup.
        if (listOfUrl == null || listOfUrl.size() == 0) {
            imageStoreResponse.onComplete();
            return;
        }

        ImageStoreResponse imageStoreResponseForHandler = () -> {
            // performCleanup only queues work on the executor, so onComplete can run before the
            // cleanup finishes.
            optimizeService();
            imageStoreResponse.onComplete();
        };

        imageRequestHandler.storeImage(listOfUrl, imageStoreResponseForHandler, networkChecks, imageCachingDatabase);
    }

    public void getImage(String url, ImageResponse imageResponse) {
        imageRequestHandler.getImage(url, imageResponse, networkChecks, imageCachingDatabase);
    }

    public void putImage(String url, byte[] imageArray) {
        // The stored time is in whole seconds, the unit that the expiry and LRU queries compare
        // against.
        imageCachingDatabase.addImage(url, imageArray, System.currentTimeMillis() / 1000L);
    }

    public void optimizeService() {
        imageCachingDatabase.performCleanup();
    }
}
