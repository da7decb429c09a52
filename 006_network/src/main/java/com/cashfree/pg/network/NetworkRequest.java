/*
 * Base for a single kind of request: it binds an identifier, a content type, a RestApi and an
 * executor, and runs the API call on that executor. The execute overloads fill in defaults (no
 * headers, body logging on, no pins) and all end in the five-argument form. That form configures
 * the shared RestApi and queues makeApiCall. The listener and network checks are set separately
 * and are read when the queued task runs.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

abstract public class NetworkRequest implements IDescription {
    protected final RestApi api;
    protected final ExecutorService executorService;
    private final String identifier;
    private final ContentType contentType;

    public NetworkRequest(String identifier, ContentType contentType, RestApi api, ExecutorService executorService) {
        this.identifier = identifier;
        this.contentType = contentType;
        this.api = api;
        this.executorService = executorService;
    }

    public String getIdentifier() {
        return identifier;
    }

    private INetworkChecks networkChecks;
    private ResponseListener responseListener;

    public ResponseListener getResponseListener() {
        return responseListener;
    }

    public void setResponseListener(final ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public INetworkChecks getNetworkChecks() {
        return networkChecks;
    }

    public void setNetworkChecks(final INetworkChecks networkChecks) {
        this.networkChecks = networkChecks;
    }

    /**
     * The cancel runs on a new thread, so the caller returns without waiting for the disconnect.
     */
    public void cancel() {
        new Thread(()-> {
            if(api != null) {
                api.cancelOngoingCall();
            }
        }).start();
    }

    protected void execute(String url, IConversion conversion) {
        execute(url, conversion, Collections.emptyMap());
    }

    protected void execute(String url, IConversion conversion, Map<String, String> headers) {
        execute(url, conversion, headers, true);
    }

    protected void execute(String url, IConversion conversion, Map<String, String> headers, boolean isBodyLoggingEnable) {
        execute(url, conversion, headers, isBodyLoggingEnable, new HashSet<>());
    }

    protected void execute(String url, IConversion conversion, Map<String, String> headers, boolean isBodyLoggingEnable, Set<String> sslPin) {
        try {
            api.isBodyLoggingEnable = isBodyLoggingEnable;
            if(!sslPin.isEmpty()) {
                // Pins are added to the API's set rather than replacing it; an empty set adds
                // nothing.
                api.validPins.addAll(sslPin);
            }
            // An earlier cancel is cleared here, when the call is queued, so a cancel issued after
            // execute stops this call even before its task starts.
            api.isCancelled = false;
            // The lambda reads networkChecks and responseListener through this when it runs, so
            // they must be set before the task starts.
            executorService.execute(() -> api.makeApiCall(url, contentType, headers, conversion, networkChecks, responseListener));
        } catch (Exception exception) {
            CFLoggerService.getInstance().e("NetworkRequest", "Failed to execute network request for : " + getDescription());
        }
    }
}
