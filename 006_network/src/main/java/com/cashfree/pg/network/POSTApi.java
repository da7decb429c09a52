/*
 * Sends an HTTPS POST with the body encoded by the content type's handler, and reports the result
 * to a ResponseListener. makeApiCall calls onStart, runs the network check, then loops under a
 * RetryStrategy. Each pass opens a new connection, sets the content-type properties and then the
 * caller's headers, writes the body and reads the status. Only thrown exceptions lead to another
 * pass. cancelOngoingCall sets isCancelled and disconnects the connection stored in the volatile
 * field; the loop checks the flag at the start of each pass.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class POSTApi extends RestApi {
    @Override
    String getTAG() {
        return "POSTApi";
    }

    volatile HttpsURLConnection httpsURLConnection = null;

    @Override
    public void makeApiCall(String apiURL, ContentType contentType, Map<String, String> headers,
                            IConversion body, INetworkChecks networkChecks, ResponseListener responseListener) {
        responseListener.onStart();

        if(isNetworkCheckInvalid(networkChecks, responseListener)) {
            return;
        }

        RetryStrategy retryStrategy = new RetryStrategy();

        while (retryStrategy.shouldRetry()) {
            // The early return skips the final onFinish, so it is called here.
            if(isCancelled) {
                responseListener.onRequestCancelled();
                responseListener.onFinish();
                return;
            }

            try {
                URL url = new URL(apiURL);
                httpsURLConnection = (HttpsURLConnection) url.openConnection();

                httpsURLConnection.setRequestMethod(MethodType.POST.name());
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setConnectTimeout(CF_DEFAULT_CONNECTION_TIMEOUT);
                httpsURLConnection.setReadTimeout(CF_DEFAULT_READ_TIMEOUT);

                Map<String, String> contentMap = contentType.getTypeInterface().getRequestProperties();
                for(String key : contentMap.keySet()) {
                    httpsURLConnection.setRequestProperty(key, contentMap.get(key));
                }

                // headers must not be null; a caller header replaces a content-type property with
                // the same name.
                for(String key : headers.keySet()) {
                    httpsURLConnection.setRequestProperty(key, headers.get(key));
                }

                logApiRequest(apiURL, contentType, body, httpsURLConnection, MethodType.POST);

                // The body is written after logging and before getResponseCode reads the reply;
                // try-with-resources closes the stream even if the write fails.
                try (OutputStream os = httpsURLConnection.getOutputStream()) {
                    byte[] input = contentType.getTypeInterface().encodeData(body);
                    os.write(input, 0, input.length);
                }

                int responseCode = httpsURLConnection.getResponseCode();

                // Statuses 200 to 206 go to onResponse; anything else, such as 400, goes to
                // onError with the error stream's bytes. Both end the loop.
                if (responseCode >= HttpsURLConnection.HTTP_OK && responseCode <= HttpsURLConnection.HTTP_PARTIAL) {
                    byte[] responseData = getResponseArray(httpsURLConnection.getInputStream());

                    logApiResponse(apiURL, responseData, responseCode, httpsURLConnection, MethodType.POST);
                    responseListener.onResponse(responseData);
                    break;
                } else {
                    byte[] errorData = getResponseArray(httpsURLConnection.getErrorStream());

                    logApiResponse(apiURL, errorData, responseCode, httpsURLConnection, MethodType.POST);
                    responseListener.onError(errorData);
                    break;
                }
            } catch (Exception exception) {
                // If errorOccurred throws, the listener gets onErrorAfterRetry; whether the loop
                // runs again is left to shouldRetry.
                try {
                    CFLoggerService.getInstance().e(getTAG(), exception.getMessage());
                    retryStrategy.errorOccurred();
                } catch (Exception e) {
                    CFLoggerService.getInstance().e(getTAG(), e.getMessage());
                    responseListener.onErrorAfterRetry();
                }
            } finally {
                // Each pass disconnects its connection, whether it succeeded, failed or threw.
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }

        responseListener.onFinish();
    }

    @Override
    public void cancelOngoingCall() {
        isCancelled = true;
        if(httpsURLConnection != null) {
            logCancelApi(httpsURLConnection.getURL().toString(), MethodType.POST);
            httpsURLConnection.disconnect();
        }
    }
}
