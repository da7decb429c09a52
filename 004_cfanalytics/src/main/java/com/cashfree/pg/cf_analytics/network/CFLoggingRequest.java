/*
 * Sends an SDKLogRequest as a JSON body to one of three endpoints, chosen from the header map and
 * the request's environment. execute stores the optional listener and network checks, derives the
 * url, and passes the url, body and header to the base class execute.
 */
package com.cashfree.pg.cf_analytics.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.cashfree.pg.cf_analytics.network.request.SDKLogRequest;
import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.NetworkRequest;
import com.cashfree.pg.network.POSTApi;
import com.cashfree.pg.network.ResponseListener;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class CFLoggingRequest extends NetworkRequest {

    public CFLoggingRequest(
            @NonNull
            ExecutorService executorService) {
        super(CFLoggingRequest.class.getSimpleName(),
                ContentType.APPLICATION_JSON,
                new POSTApi(),
                executorService);
    }

    public void execute(
            @NonNull
            SDKLogRequest sdkLogRequest,
            @NonNull
            Map<String, String> header,
            @Nullable
            ResponseListener responseListener,
            @Nullable
            INetworkChecks networkChecks
    ) {
        setNetworkChecks(networkChecks);
        setResponseListener(responseListener);
        String url;
        // An orderToken key wins even when payment_session_id is also present, and its value goes
        // to an environment-specific endpoint. Otherwise the payment_session_id value becomes the
        // last path segment of a fixed endpoint.
        if (header.containsKey("orderToken")){
            url = getURLWithOrderToken(header.get("orderToken"),sdkLogRequest.getEnvironment());
        }else {
            url = getURLWithPaymentSessionID(header.get("payment_session_id"));
        }

        super.execute(url, sdkLogRequest, header);
    }

    @VisibleForTesting
    public String getURLWithOrderToken(String orderToken, String env) {
        // Only the exact string SANDBOX selects the test host, so any other value, including a
        // lowercase sandbox, goes to the other host. env must not be null, because equals is
        // called on it.
        if (env.equals("SANDBOX")){
            return "https://payments-test.pg-vendor.example/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/"
                    + orderToken;
        }else{
            return "https://payments.pg-vendor.example/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/"
                    + orderToken;
        }
    }

    public String getURLWithPaymentSessionID(String paymentSessionID) {
        return "https://receiver.pg-vendor.example/pgnextgenconsumer/analytics/external/v1/android/" + paymentSessionID;
    }

    @Override
    public String getDescription() {
        return CFLoggingRequest.class.getSimpleName();
    }
}
