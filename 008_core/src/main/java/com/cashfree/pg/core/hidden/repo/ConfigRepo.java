package com.cashfree.pg.core.hidden.repo;

import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.hidden.network.CFApiRequest;
import com.cashfree.pg.core.hidden.network.IConfigResponseListener;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.network.GETApi;
import com.cashfree.pg.network.INetworkChecks;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Fetches the checkout config of the payment's session (format in ConfigResponse). The listener
 * is called on the executor thread.
 */
public class ConfigRepo {

    private final ExecutorService executorService;
    private final INetworkChecks networkChecks;
    private String paymentModes;
    private CFApiRequest request;

    public ConfigRepo(ExecutorService executorService, INetworkChecks networkChecks) {
        this.executorService = executorService;
        this.networkChecks = networkChecks;
    }

    /**
     * Comma-joined CFPaymentModes names; the config offers only these. Unset asks for every mode.
     */
    public void setPaymentModes(String paymentModes) {
        this.paymentModes = paymentModes;
    }

    public void getConfigData(CFPayment cfPayment, IConfigResponseListener listener) {
        JSONObject query = paymentModes == null ? null : new JSONObject(Collections.singletonMap("payment_modes", paymentModes));
        request = new CFApiRequest(new GETApi(), executorService);
        request.execute(cfPayment.getCfSession(), "config", query, networkChecks, new CFApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                ConfigResponse configResponse = new ConfigResponse();
                configResponse.fromJSONObject(response);
                listener.onSuccess(configResponse);
            }

            @Override
            public void onFailure(JSONObject error) {
                listener.onFailure(CFApiRequest.toErrorResponse(error));
            }
        });
    }

    /**
     * Stops the fetch in flight, if any; its listener is then not called.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }
}
