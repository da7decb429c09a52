/*
 * Sends each kind of request through a NetworkRequest subclass to BackendStub and checks two
 * things: the callbacks a recording listener got, in order, and what reached the stub. Every call
 * waits on the recorder's latch, which onFinish releases, so the assertions run once the request's
 * executor thread is done. The expected lists show a request reporting start, exactly one outcome,
 * then finish. setUp clears what the stub has received, so each test counts its requests from
 * zero.
 */
package com.cashfree.pg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {
    private static final String ORDERS = "https://sandbox.cashfree.com/pg/orders";
    // Nothing listens on port 1, so every attempt fails with an exception.
    private static final String NOWHERE = "https://sandbox.cashfree.com:1/pg/orders";

    private BackendStub stub;

    /**
     * Callbacks run on the request's executor thread while the test thread reads calls, which is
     * why the list is synchronized. body is written before onFinish, and awaiting the latch makes
     * that write visible to the test thread.
     */
    static class Recorder implements ResponseListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch finished = new CountDownLatch(1);
        String body;

        public void onStart() { calls.add("start"); }
        public void onResponse(byte[] response) { calls.add("response"); body = new String(response); }
        public void onError(byte[] errorResponse) { calls.add("error"); body = new String(errorResponse); }
        public void onFinish() { calls.add("finish"); finished.countDown(); }
        public void onRequestCancelled() { calls.add("cancelled"); }
        public void onErrorAfterRetry() { calls.add("errorAfterRetry"); }
        public void onNetworkNotConnected() { calls.add("noNetwork"); }

        /**
         * Parses the last response or error body, so it is only meaningful after finished has been
         * counted down.
         */
        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** A request as a module of the SDK builds one: a NetworkRequest subclass on its own executor. */
    static class OrderRequest extends NetworkRequest {
        /**
         * Each instance gets its own executor, which lets the cancel test hold a request in a busy
         * queue.
         */
        OrderRequest(ContentType contentType, RestApi api, ExecutorService executor) {
            super("order", contentType, api, executor);
        }

        /**
         * Sends with an empty pin set, as every test but the pinning one does.
         */
        void send(String url, Map<String, String> fields, Map<String, String> headers, Recorder recorder, INetworkChecks checks) {
            send(url, fields, headers, recorder, checks, Collections.emptySet());
        }

        /**
         * The listener and the checks are set before execute. A null fields map sends no body, as
         * the DELETE and unknown-order calls do.
         */
        void send(String url, Map<String, String> fields, Map<String, String> headers, Recorder recorder, INetworkChecks checks, Set<String> pins) {
            setResponseListener(recorder);
            setNetworkChecks(checks);
            execute(url, fields == null ? null : body(fields), headers, true, pins);
        }

        @Override
        public String getDescription() {
            return "order request";
        }
    }

    /**
     * toMap feeds the form encoding and the GET query, and toJSON feeds the JSON body. Both read
     * the same map, so either content type sends the same fields.
     */
    static IConversion body(Map<String, String> map) {
        return new IConversion() {
            public Map<String, String> toMap() { return map; }
            public JSONObject toJSON() { return new JSONObject(map); }
        };
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException.
     * LinkedHashMap keeps the given order and accepts null values, and the form body assertion
     * relies on both.
     */
    static Map<String, String> fields(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    /**
     * Sends one request with a network check that always passes. The test fails if onFinish does
     * not arrive within 30 seconds, and that time must cover every retry wait.
     */
    private static Recorder call(RestApi api, ContentType type, String url, Map<String, String> fields, Map<String, String> headers) throws Exception {
        Recorder recorder = new Recorder();
        new OrderRequest(type, api, Executors.newSingleThreadExecutor()).send(url, fields, headers, recorder, () -> true);
        assertTrue(recorder.finished.await(30, TimeUnit.SECONDS));
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        // Tests index received() from 0 and check that it is empty, so requests from earlier tests
        // must not remain.
        stub.clearReceived();
    }

    @Test
    public void eachVerbSendsItsHeadersAndBody() throws Exception {
        // Creates the order whose order_id the GET, PUT and DELETE below address. It also checks
        // that a caller header is sent beside the content type.
        Recorder created = call(new POSTApi(), ContentType.APPLICATION_JSON, ORDERS,
                fields("order_amount", "10.50", "customer_email", "a@b.com"), Collections.singletonMap("x-client-id", "merchant"));
        assertEquals(List.of("start", "response", "finish"), created.calls);
        String orderId = created.json().getString("order_id");
        BackendStub.Received post = stub.received().get(0);
        assertEquals("application/json", post.header("Content-Type"));
        assertEquals("merchant", post.header("x-client-id"));
        assertEquals("a@b.com", new JSONObject(post.bodyText()).getString("customer_email"));

        // The null order_note is dropped from the form, and "A & B" is sent as A+%26+B, so the
        // stub still reads one customer_name field.
        Recorder form = call(new POSTApi(), ContentType.FORM_URL_ENCODED, ORDERS,
                fields("order_amount", "5", "customer_name", "A & B", "order_note", null), Collections.emptyMap());
        assertEquals("application/x-www-form-urlencoded", stub.received().get(1).header("Content-Type"));
        assertEquals("order_amount=5&customer_name=A+%26+B", stub.received().get(1).bodyText());
        assertEquals("A & B", form.json().getJSONObject("customer_details").getString("customer_name"));

        // A GET body becomes the query, each value encoded once.
        Recorder got = call(new GETApi(), ContentType.APPLICATION_JSON, ORDERS + "/" + orderId,
                fields("view", "a@b.com x"), Collections.emptyMap());
        assertEquals("ACTIVE", got.json().getString("order_status"));
        // '@' becomes %40 and the space becomes '+'. A second round of encoding would have turned
        // them into %2540 and %2B.
        assertEquals("view=a%40b.com+x", stub.received().get(2).query);

        Recorder put = call(new PUTApi(), ContentType.APPLICATION_JSON, ORDERS + "/" + orderId,
                fields("order_amount", "12"), Collections.emptyMap());
        assertEquals(12.0, put.json().getDouble("order_amount"), 0);

        // No body is sent because fields is null. Index 4 is this test's fifth request.
        Recorder deleted = call(new DELETEApi(), ContentType.APPLICATION_JSON, ORDERS + "/" + orderId, null, Collections.emptyMap());
        assertEquals("TERMINATED", deleted.json().getString("order_status"));
        assertEquals("DELETE", stub.received().get(4).method);
    }

    @Test
    public void anErrorStatusIsReportedOnceWithoutRetrying() throws Exception {
        // Null headers are accepted here. The error body reaches onError, and the single request
        // at the stub shows that an error status is not retried.
        Recorder recorder = call(new GETApi(), ContentType.APPLICATION_JSON, ORDERS + "/order_unknown", null, null);
        assertEquals(List.of("start", "error", "finish"), recorder.calls);
        assertEquals("order_not_found", recorder.json().getString("code"));
        assertEquals(1, stub.received().size());
    }

    @Test
    public void failedAttemptsEndInOneErrorAfterRetry() throws Exception {
        // Port 1 makes every attempt throw, yet the failures are not reported one by one. Only
        // errorAfterRetry arrives, after the retries.
        Recorder recorder = call(new POSTApi(), ContentType.APPLICATION_JSON, NOWHERE, fields("order_amount", "1"), Collections.emptyMap());
        assertEquals(List.of("start", "errorAfterRetry", "finish"), recorder.calls);
    }

    @Test
    public void cancelStopsFurtherAttempts() throws Exception {
        Recorder recorder = new Recorder();
        OrderRequest request = new OrderRequest(ContentType.APPLICATION_JSON, new POSTApi(), Executors.newSingleThreadExecutor());
        request.send(NOWHERE, fields("order_amount", "1"), Collections.emptyMap(), recorder, () -> true);
        // The first attempt fails at once; the cancel lands while the strategy waits to retry.
        Thread.sleep(500);
        request.cancel();
        assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
        // cancelled takes the place of errorAfterRetry, and finish still follows it.
        assertEquals(List.of("start", "cancelled", "finish"), recorder.calls);

        // A cancel right after execute, while the call still waits for its executor, sends nothing.
        ExecutorService busyExecutor = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the single thread until busy is counted down, so the request's work
        // waits behind it.
        busyExecutor.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) { } });
        Recorder queued = new Recorder();
        OrderRequest queuedRequest = new OrderRequest(ContentType.APPLICATION_JSON, new POSTApi(), busyExecutor);
        queuedRequest.send(ORDERS, fields("order_amount", "1"), Collections.emptyMap(), queued, () -> true);
        // The cancel comes before the executor thread is free, and start is still reported, as the
        // expected list shows.
        queuedRequest.cancel();
        Thread.sleep(500);
        busy.countDown();
        assertTrue(queued.finished.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("start", "cancelled", "finish"), queued.calls);
        // Nothing from either request reached the stub: the first targeted port 1, and the second
        // was cancelled before sending.
        assertTrue(stub.received().isEmpty());
    }

    @Test
    public void noNetworkSendsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow makes getActiveNetworkInfo return null, so isNetworkConnected
        // reports false. The other tests pass () -> true and do not depend on this.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder recorder = new Recorder();
        new OrderRequest(ContentType.APPLICATION_JSON, new POSTApi(), Executors.newSingleThreadExecutor())
                .send(ORDERS, fields("order_amount", "1"), Collections.emptyMap(), recorder, () -> NetworkConnectivityUtil.isNetworkConnected(context));
        assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
        // noNetwork takes the outcome slot and received() stays empty, so the check runs before
        // anything is sent.
        assertEquals(List.of("start", "noNetwork", "finish"), recorder.calls);
        assertTrue(stub.received().isEmpty());
    }

    @Test
    public void pinningAcceptsOnlyTheServersKey() throws Exception {
        // The trust store named by the javax.net.ssl.trustStore property holds the stub's
        // certificate under the alias "stub", and it is read as PKCS12.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        byte[] key = keyStore.getCertificate("stub").getPublicKey().getEncoded();
        // The pin is the Base64 SHA-256 of the key's DER SubjectPublicKeyInfo. NO_WRAP keeps it
        // free of line breaks, so it compares as one string.
        String pin = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP);

        Recorder pinned = new Recorder();
        // Only the stub's own key hash is pinned, and this POST is expected to succeed.
        new OrderRequest(ContentType.APPLICATION_JSON, new POSTApiWithSSLPin(), Executors.newSingleThreadExecutor())
                .send(ORDERS, fields("order_amount", "3"), Collections.emptyMap(), pinned, () -> true, Collections.singleton(pin));
        assertTrue(pinned.finished.await(30, TimeUnit.SECONDS));
        assertEquals(List.of("start", "response", "finish"), pinned.calls);

        Recorder wrong = new Recorder();
        // A four-character pin cannot equal a 44-character SHA-256 hash, so every attempt fails
        // and the outcome is errorAfterRetry, as with port 1. The one request the stub received is
        // the pinned call's.
        new OrderRequest(ContentType.APPLICATION_JSON, new POSTApiWithSSLPin(), Executors.newSingleThreadExecutor())
                .send(ORDERS, fields("order_amount", "3"), Collections.emptyMap(), wrong, () -> true, Collections.singleton("AAAA"));
        assertTrue(wrong.finished.await(30, TimeUnit.SECONDS));
        assertEquals(List.of("start", "errorAfterRetry", "finish"), wrong.calls);
        // The wrong pin stops each attempt before the body is sent, so no order is created.
        assertEquals(1, stub.received().size());
    }
}
