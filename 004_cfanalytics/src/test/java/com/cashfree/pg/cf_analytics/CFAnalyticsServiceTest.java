package com.cashfree.pg.cf_analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.database.CFDatabaseHelper;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.cf_analytics.util.AnalyticsUtil;
import com.cashfree.pg.stubs.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CFAnalyticsServiceTest {

    private static final String UPLOADS = "/pg(billpayuiapi|nextgenconsumer)/.*";
    private static final List<Throwable> handedOn = new CopyOnWriteArrayList<>();

    static {
        // The crash handler keeps the default it replaces; with none it would call System.exit.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
    }

    private Application app;
    private BackendStub stub;
    private CFAnalyticsService service;
    private String contexts;

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        stub.clearReceived();
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putBoolean("cashfree_pg_core_reporting_enabled", true);
        setMetaData(metaData);
        CFAnalyticsService.initialize(app);
        service = CFAnalyticsService.getInstance();
        contexts = AnalyticsUtil.prepareContexts(app, "user-1");
    }

    private void setMetaData(Bundle metaData) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    private CFPaymentEvent payment(String token, String environment, long timestamp, String contexts) {
        return new CFPaymentEvent(environment, token, "core@1.0", "10004", "android", "req-" + token, contexts, timestamp);
    }

    /** Waits until the database executor has run what was queued on it before this call. */
    private void drain() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        service.isDataPresent(present -> done.countDown());
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** Waits for n uploads in all; each answer's handling (the delete) runs before the drain. */
    private List<BackendStub.Received> awaitUploads(int n) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (stub.received(UPLOADS).size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
        drain();
        return stub.received(UPLOADS);
    }

    private long rows(String table) {
        SQLiteDatabase db = new CFDatabaseHelper(app).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    private static JSONObject decoded(BackendStub.Received upload) throws Exception {
        String data = new JSONObject(upload.bodyText()).getString("data");
        return new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
    }

    private static void crashIn(Throwable throwable) throws Exception {
        Thread thread = new Thread(() -> {
            throw (RuntimeException) throwable;
        });
        thread.start();
        thread.join();
        assertSame(throwable, handedOn.get(handedOn.size() - 1));
    }

    @Test
    public void eventsAreStoredThenUploadedAndRemoved() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now mid-afternoon, so a 12-hour clock would show in the formatted time.
        int utcHour = Instant.now().atZone(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - utcHour + 36) % 24 - 12)));
        try {
            String token = "session_job";
            service.addPaymentEvent(payment(token, "PRODUCTION", 1700000000000L, contexts));
            // Only the first payment event of a token is kept.
            service.addPaymentEvent(payment(token, "SANDBOX", 1700000000001L, contexts));
            long before = System.currentTimeMillis();
            service.addEvent("cfevent_payment_started", token, Collections.singletonMap("method", "upi"));
            long after = System.currentTimeMillis();
            service.addEvent("no_token", "");
            service.addExceptionEvent(new CFLoggedException(token, "[]", "error", "Checkout in pay", 1700000100500L));
            drain();
            assertEquals(1, rows("PAYMENT_EVENT"));
            assertEquals(1, rows("USER_EVENT"));
            assertEquals(1, rows("USER_EXCEPTION"));

            service.sendPaymentEventsToBackendWithSessionID();
            BackendStub.Received upload = awaitUploads(1).get(0);
            assertEquals("receiver.pg-vendor.example", upload.host);
            assertEquals("/pgnextgenconsumer/analytics/external/v1/android/" + token, upload.path);
            assertEquals(token, upload.header("payment_session_id"));
            assertEquals("application/json", upload.header("Content-Type"));
            JSONObject sent = decoded(upload);
            assertEquals("PRODUCTION", sent.getString("environment"));
            assertEquals("req-" + token, sent.getString("x-request-id"));
            assertEquals("user-1", sent.getJSONObject("contexts").getJSONObject("device").getString("id"));
            JSONObject event = sent.getJSONArray("events").getJSONObject(0);
            assertEquals("cfevent_payment_started", event.getString("name"));
            assertEquals("upi", event.getString("method"));
            long eventTime = Math.round(event.getDouble("timeStamp") * 1000);
            assertTrue(eventTime >= before && eventTime <= after);
            assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS", Locale.getDefault()).format(eventTime),
                    event.getString("timeStampFormatted"));
            JSONObject exception = sent.getJSONArray("exceptions").getJSONObject(0);
            assertEquals("Checkout in pay", exception.getString("culprit"));
            assertEquals(1700000100.5, exception.getDouble("timestamp"), 0);
            assertEquals(0, rows("PAYMENT_EVENT") + rows("USER_EVENT") + rows("USER_EXCEPTION"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eachSendMethodPostsToItsEndpoint() throws Exception {
        service.addPaymentEvent(payment("s1", "SANDBOX", 1, contexts));
        service.addPaymentEvent(payment("p1", "PRODUCTION", 2, contexts));
        service.sendPaymentEventsToBackend();
        List<BackendStub.Received> sent = awaitUploads(2);
        assertEquals("payments-test.pg-vendor.example", sent.get(0).host);
        assertEquals("/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/s1", sent.get(0).path);
        assertEquals("s1", sent.get(0).header("orderToken"));
        assertEquals("payments.pg-vendor.example", sent.get(1).host);
        assertEquals("/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/p1", sent.get(1).path);

        service.addPaymentEvent(payment("t1", "PRODUCTION", 3, contexts));
        service.sendPaymentEventsToBackendWithTokenAndType("checkout");
        BackendStub.Received typed = awaitUploads(3).get(2);
        assertEquals("receiver.pg-vendor.example", typed.host);
        assertEquals("/pgnextgenconsumer/analytics/external/v2/android/t1", typed.path);
        assertEquals("t1", typed.header("token"));
        assertEquals("checkout", typed.header("type"));
        assertEquals(0, rows("PAYMENT_EVENT"));
    }

    @Test
    public void refusedUploadKeepsItsRowsForTheNextSend() throws Exception {
        // Contexts that are not JSON leave them out of the body, and the stand-in answers 400.
        service.addPaymentEvent(payment("bad", "PRODUCTION", 1, "not json"));
        service.addEvent("cfevent_bad", "bad");
        service.addPaymentEvent(payment("good", "PRODUCTION", 2, contexts));
        service.addEvent("cfevent_good", "good");
        service.sendPaymentEventsToBackendWithSessionID();
        awaitUploads(2);
        assertEquals(1, rows("PAYMENT_EVENT"));
        assertEquals(1, rows("USER_EVENT"));

        service.sendPaymentEventsToBackendWithSessionID();
        assertTrue(awaitUploads(3).get(2).path.endsWith("/bad"));
        assertEquals(1, rows("PAYMENT_EVENT"));
    }

    @Test
    public void oneSendUploadsTheTwentyOldestPaymentEvents() throws Exception {
        for (int i = 20; i >= 0; i--) service.addPaymentEvent(payment("batch" + i, "PRODUCTION", 1000 + i, contexts));
        service.sendPaymentEventsToBackendWithSessionID();
        List<BackendStub.Received> sent = awaitUploads(20);
        assertEquals(20, sent.size());
        assertTrue(sent.get(0).path.endsWith("/batch0"));
        assertTrue(sent.get(19).path.endsWith("/batch19"));
        assertEquals(1, rows("PAYMENT_EVENT"));

        service.sendPaymentEventsToBackendWithSessionID();
        assertTrue(awaitUploads(21).get(20).path.endsWith("/batch20"));
        assertEquals(0, rows("PAYMENT_EVENT"));
    }

    @Test
    public void withoutReportingMetaDataNothingIsStored() throws Exception {
        // An app whose manifest has no <meta-data> at all.
        setMetaData(null);
        CFAnalyticsService.initialize(app);
        CFAnalyticsService off = CFAnalyticsService.getInstance();
        off.addPaymentEvent(payment("off", "PRODUCTION", 1, contexts));
        off.addEvent("cfevent_off", "off");
        // Disabled, nothing is queued at all, so the tables can be read at once.
        assertEquals(0, rows("PAYMENT_EVENT") + rows("USER_EVENT"));
    }

    @Test
    public void uncaughtExceptionIsRecordedUploadedAndHandedOn() throws Exception {
        String token = "session_crash";
        service.addPaymentEvent(payment(token, "PRODUCTION", 1, contexts));
        service.startCapturing(token);
        RuntimeException crash = new IllegalStateException("outer", new IllegalArgumentException("root"));
        crashIn(crash);
        // Without a frame of the SDK the crash is only handed on.
        RuntimeException foreign = new RuntimeException("elsewhere");
        foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("java.lang.Thread", "run", "Thread.java", 1)});
        crashIn(foreign);
        service.stopCapturing();
        crashIn(new IllegalStateException("after stop"));
        drain();
        assertEquals(1, rows("USER_EXCEPTION"));

        service.sendPaymentEventsToBackendWithSessionID();
        JSONObject exception = decoded(awaitUploads(1).get(0)).getJSONArray("exceptions").getJSONObject(0);
        assertEquals("fatal", exception.getString("level"));
        assertTrue(exception.getString("culprit").startsWith(getClass().getName() + " in "));
        JSONArray values = exception.getJSONArray("values");
        assertEquals("IllegalStateException", values.getJSONObject(0).getString("type"));
        assertFalse(values.getJSONObject(0).has("mechanism"));
        assertEquals("root", values.getJSONObject(1).getString("value"));
        assertFalse(values.getJSONObject(1).getJSONObject("mechanism").getBoolean("handled"));
        assertEquals(0, rows("USER_EXCEPTION"));
    }
}
