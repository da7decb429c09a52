package com.cashfree.pg.image_caching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cashfree.pg.image_caching.database.ImageCachingDatabase;
import com.cashfree.pg.stubs.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ImageCachingServiceTest {

    private static final String ICONS = "https://payments.cashfree.com/order/icons/";

    private Application app;
    private BackendStub stub;
    private ExecutorService executor;

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        stub.clearReceived();
        app = RuntimeEnvironment.getApplication();
        executor = Executors.newSingleThreadExecutor();
        ImageCachingService.initialize(app, () -> true, executor);
    }

    /** The image bytes, or null after onImageFetchFailure. */
    private byte[] get(String url) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<byte[]> image = new AtomicReference<>();
        ImageCachingService.getInstance().getImage(url, new ImageResponse() {
            public void onImageFetchSuccess(byte[] imageArray) {
                image.set(imageArray);
                done.countDown();
            }

            public void onImageFetchFailure() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return image.get();
    }

    private int fetches(String path) {
        return stub.received(path).size();
    }

    @Test
    public void fetchedImageIsServedFromCacheAfterwards() throws Exception {
        byte[] logo = get(ICONS + "upi/gpay.png");
        assertEquals("PNG", new String(logo, 1, 3));
        assertArrayEquals(logo, get(ICONS + "upi/gpay.png"));
        // A new instance without network can only answer from the database.
        ImageCachingService.initialize(app, () -> false, Executors.newSingleThreadExecutor());
        assertArrayEquals(logo, get(ICONS + "upi/gpay.png"));
        assertEquals(1, fetches("/order/icons/upi/gpay.png"));

        ImageCachingService.getInstance().putImage("upi:/com.example.pay", new byte[]{7, 8});
        assertArrayEquals(new byte[]{7, 8}, get("upi:/com.example.pay"));
    }

    @Test
    public void failedFetchIsNotCached() throws Exception {
        String missing = "https://cashfreelogo.cashfree.com/assets_images/pg/missing.svg";
        assertNull(get(missing));
        assertNull(get(missing));
        assertEquals(2, fetches("/assets_images/pg/missing.svg"));
    }

    @Test
    public void storeImageFetchesOnlyWhatIsMissing() throws Exception {
        ImageCachingService.getInstance().putImage(ICONS + "a.png", new byte[]{1});
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            ImageCachingService.getInstance().storeImage(Arrays.asList(ICONS + "a.png", ICONS + "b.png"), done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        assertEquals(0, fetches("/order/icons/a.png"));
        assertEquals(1, fetches("/order/icons/b.png"));
        assertEquals("PNG", new String(get(ICONS + "b.png"), 1, 3));
    }

    @Test
    public void cleanupDropsExpiredRowsThenKeepsTheFiftyLastAccessed() throws Exception {
        ImageCachingDatabase database = new ImageCachingDatabase(app, executor);
        long now = System.currentTimeMillis() / 1000L;
        database.addImage("expired", new byte[]{0}, now - 31 * 24 * 60 * 60);
        for (int i = 0; i <= 50; i++) database.addImage("img" + i, new byte[]{1}, now - 1000 + i);
        // Reading it makes the expired row the most recently accessed: it still goes by age.
        assertNotNull(lookup(database, "expired"));
        database.performCleanup();
        assertNull(lookup(database, "expired"));
        assertNull(lookup(database, "img0"));
        assertNotNull(lookup(database, "img1"));
        assertNotNull(lookup(database, "img50"));
    }

    private byte[] lookup(ImageCachingDatabase database, String url) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<byte[]> image = new AtomicReference<>();
        database.getImageFromUrl(url, found -> {
            image.set(found);
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return image.get();
    }
}
