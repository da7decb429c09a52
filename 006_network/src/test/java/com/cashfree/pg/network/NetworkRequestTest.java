package com.cashfree.pg.network;

import static org.junit.Assert.assertEquals;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    static class Recorder implements ResponseListener {
        final List<String> calls = new ArrayList<>();
        String body;
        public void onStart() { calls.add("start"); }
        public void onResponse(byte[] response) { calls.add("response"); body = new String(response); }
        public void onError(byte[] errorResponse) { calls.add("error"); body = new String(errorResponse); }
        public void onFinish() { calls.add("finish"); }
        public void onRequestCancelled() { calls.add("cancelled"); }
        public void onErrorAfterRetry() { calls.add("errorAfterRetry"); }
        public void onNetworkNotConnected() { calls.add("noNetwork"); }
    }

    static IConversion body(Map<String, String> map) {
        return new IConversion() {
            public Map<String, String> toMap() { return map; }
            public JSONObject toJSON() { return new JSONObject(map); }
        };
    }

    @Test
    public void postJsonCreatesOrder() throws Exception {
        BackendStub stub = BackendStub.start();
        Recorder recorder = new Recorder();
        new POSTApi().makeApiCall("https://sandbox.cashfree.com/pg/orders", ContentType.APPLICATION_JSON,
                Collections.singletonMap("x-client-id", "merchant"), body(Collections.singletonMap("order_amount", "10.5")),
                () -> true, recorder);
        assertEquals(List.of("start", "response", "finish"), recorder.calls);
        String orderId = new JSONObject(recorder.body).getString("order_id");
        assertEquals(10.5, stub.order(orderId).amount, 0);
    }
}
