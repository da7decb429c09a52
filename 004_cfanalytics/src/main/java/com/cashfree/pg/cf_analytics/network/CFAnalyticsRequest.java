/*
 * Sends an SDKLogRequest as a JSON body to an analytics endpoint whose last path segment is the
 * token value read from the header map. The constructor fixes the content type and POST api for
 * the base request. execute installs the optional listener and network checks, builds the url, and
 * hands everything to the base class.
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

public final class CFAnalyticsRequest extends NetworkRequest {

    public CFAnalyticsRequest(
        @NonNull
        ExecutorService executorService) {
        super(CFAnalyticsRequest.class.getSimpleName(),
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
        // Listener and checks are stored before the base execute so they are already set when it
        // runs; either may be null.
        setNetworkChecks(networkChecks);
        setResponseListener(responseListener);

        String url = getURLWithToken(header.get("token"));

        super.execute(url, sdkLogRequest, header);
    }

    @VisibleForTesting
    public String getURLWithToken(
        @NonNull
        String token) {

        return "https://receiver.pg-vendor.example/pgnextgenconsumer/analytics/external/v2/android/" + token;

    }

    @Override
    public String getDescription() {
        return CFAnalyticsRequest.class.getSimpleName();
    }
}
