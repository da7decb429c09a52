package com.cashfree.pg.core.hidden.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.utils.Constants;
import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.NetworkRequest;
import com.cashfree.pg.network.ResponseListener;
import com.cashfree.pg.network.RestApi;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * One JSON request about a payment session, to the session environment's base URL plus
 * "view/sessions/{payment session ID}/" and a path. The verb is the RestApi given. A request
 * object holds one listener, so each call gets a new one.
 */
public class CFApiRequest extends NetworkRequest {

    /**
     * Called once, on the executor thread. A null error means there was no network connection.
     */
    public interface Callback {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject error);
    }

    public CFApiRequest(RestApi api, ExecutorService executorService) {
        super(CFApiRequest.class.getSimpleName(), ContentType.APPLICATION_JSON, api, executorService);
    }

    /**
     * A GET sends the body's fields as the query.
     */
    public void execute(CFSession session, String path, JSONObject body, INetworkChecks networkChecks, Callback callback) {
        setNetworkChecks(networkChecks);
        setResponseListener(new ResponseListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(byte[] response) {
                JSONObject json = parse(response);
                if (json != null) {
                    callback.onSuccess(json);
                } else {
                    callback.onFailure(CFUtil.getFailedResponse("the response could not be read."));
                }
            }

            @Override
            public void onError(byte[] errorResponse) {
                JSONObject json = parse(errorResponse);
                callback.onFailure(json != null ? json : CFUtil.getFailedResponse("the request failed."));
            }

            @Override
            public void onFinish() {
            }

            // The owner cancelled because it is gone, so nobody is told.
            @Override
            public void onRequestCancelled() {
            }

            @Override
            public void onErrorAfterRetry() {
                callback.onFailure(CFUtil.getFailedResponse("the request failed after retries."));
            }

            @Override
            public void onNetworkNotConnected() {
                callback.onFailure(null);
            }
        });
        String baseURL = session.getCFEnvironment() == CFSession.Environment.PRODUCTION ? Constants.PRODUCTION_URL : Constants.SANDBOX_URL;
        execute(baseURL + "view/sessions/" + session.getPaymentSessionID() + "/" + path, body == null ? null : new Body(body),
                Collections.singletonMap("x-api-version", Constants.API_VERSION));
    }

    /**
     * The listeners' form of an error: null stays null (no network).
     */
    public static CFErrorResponse toErrorResponse(JSONObject error) {
        return error == null ? null : CFUtil.getResponseFromError(error);
    }

    private static JSONObject parse(byte[] bytes) {
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getDescription() {
        return CFApiRequest.class.getSimpleName();
    }

    private static final class Body implements IConversion {
        private final JSONObject json;

        Body(JSONObject json) {
            this.json = json;
        }

        @Override
        public Map<String, String> toMap() {
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
            return map;
        }

        @Override
        public JSONObject toJSON() {
            return json;
        }
    }
}
