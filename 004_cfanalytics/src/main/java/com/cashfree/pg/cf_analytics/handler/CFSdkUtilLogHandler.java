/*
 * Sends one SDKLogRequest and reports the outcome as a Boolean through the supplied action.
 * sendData and sendDataWithSessionID send it through the logging request with an order token or
 * payment session id header. sendDataWithTokenAndType sends it through the analytics request with
 * token and type headers. The handler is the response listener for all three. It passes true only
 * from onResponse and false from error, cancellation, no network or error after retry; start and
 * finish do nothing.
 */
package com.cashfree.pg.cf_analytics.handler;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.cf_analytics.network.CFAnalyticsRequest;
import com.cashfree.pg.cf_analytics.network.CFLoggingRequest;
import com.cashfree.pg.cf_analytics.network.request.SDKLogRequest;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.ResponseListener;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public final class CFSdkUtilLogHandler implements ResponseListener, IAnalyticsHandler {
    private final CFLoggingRequest cfLoggingRequest;
    private final CFAnalyticsRequest cfAnalyticsRequest;
    private final SDKLogRequest sdkLogRequest;
    private final INetworkChecks networkChecks;
    private final IAction<Boolean> actionSuccessful;

    /**
     * Private; instances come from GET. Both requests share the given executor.
     */
    private CFSdkUtilLogHandler(SDKLogRequest sdkLogRequest, ExecutorService executor, INetworkChecks networkChecks, IAction<Boolean> actionSuccessful) {
        this.cfLoggingRequest = new CFLoggingRequest(executor);
        this.cfAnalyticsRequest = new CFAnalyticsRequest(executor);
        this.sdkLogRequest = sdkLogRequest;
        this.networkChecks = networkChecks;
        this.actionSuccessful = actionSuccessful;
    }

    /**
     * Each call builds a new handler with its own request objects.
     */
    public static CFSdkUtilLogHandler GET(SDKLogRequest sdkLogRequest, ExecutorService executor, INetworkChecks networkChecks, IAction<Boolean> actionSuccessful) {
        return new CFSdkUtilLogHandler(sdkLogRequest, executor, networkChecks, actionSuccessful);
    }

    @Override
    public void sendData(String token) {
        HashMap<String, String> headersMap = new HashMap<>();
        // A new header map for each call, so headers from earlier sends never carry over.
        headersMap.put("orderToken", token);

        cfLoggingRequest.execute(sdkLogRequest, headersMap, this, networkChecks);
    }

    @Override
    public void sendDataWithSessionID(String sessionID) {
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("payment_session_id", sessionID);

        cfLoggingRequest.execute(sdkLogRequest, headersMap, this, networkChecks);
    }

    @Override
    public void sendDataWithTokenAndType(String token, String type) {
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("token", token);
        headersMap.put("type", type);

        // Uses the analytics request instead of the logging request used by the other two methods.
        cfAnalyticsRequest.execute(sdkLogRequest, headersMap, this, networkChecks);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResponse(byte[] response) {
        // The response body is ignored; reaching this callback alone counts as success.
        actionSuccessful.onAction(true);
    }

    @Override
    public void onError(byte[] error) {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onRequestCancelled() {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onNetworkNotConnected() {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onErrorAfterRetry() {
        actionSuccessful.onAction(false);
    }
}
