/*
 * Sends an HTTPS PUT request with an encoded body and reports progress to a ResponseListener,
 * retrying only when an exception is thrown. makeApiCall first signals onStart and stops through
 * isNetworkCheckInvalid when offline. It then loops while the RetryStrategy allows, opening a
 * fresh connection on each attempt. A 200–206 response or a server error response ends the loop,
 * and onFinish is called on each exit path. cancelOngoingCall, run from another thread, sets the
 * inherited cancel flag and disconnects the connection held in the shared volatile field.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class PUTApi extends RestApi {
    @Override
    String getTAG() {
        return "PUTApi";
    }

    /**
     * Held in a field rather than a local so cancelOngoingCall, running on another thread, can
     * disconnect the attempt in progress; volatile lets that thread see each new connection.
     */
    volatile HttpsURLConnection httpsURLConnection = null;

    @Override
    public void makeApiCall(
            String apiURL,
            ContentType contentType,
            Map<String, String> headers,
            IConversion body,
            INetworkChecks networkChecks,
            ResponseListener responseListener
    ) {
        responseListener.onStart();

        if (isNetworkCheckInvalid(networkChecks, responseListener)) return;

        RetryStrategy retryStrategy = new RetryStrategy();
        while (retryStrategy.shouldRetry()) {
            // Checked before each attempt. A cancel that disconnects a running attempt makes it
            // throw, and the next pass then reports onRequestCancelled instead of trying again.
            if (isCancelled) {
                responseListener.onRequestCancelled();
                responseListener.onFinish();
                return;
            }

            try {
                URL url = new URL(apiURL);

                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setRequestMethod(MethodType.PUT.name());
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setConnectTimeout(CF_DEFAULT_CONNECTION_TIMEOUT);
                httpsURLConnection.setReadTimeout(CF_DEFAULT_READ_TIMEOUT);
                Map<String, String> contentMap = contentType.getTypeInterface().getRequestProperties();

                for (String key : contentMap.keySet()) {
                    httpsURLConnection.setRequestProperty(key, contentMap.get(key));
                }

                // Caller headers are set after the content-type properties, so a header with the
                // same key replaces the content type's value.
                for (String key : headers.keySet()) {
                    httpsURLConnection.setRequestProperty(key, headers.get(key));
                }

                logApiRequest(apiURL, contentType, body, httpsURLConnection, MethodType.PUT);

                // Closing the stream here finishes the body before getResponseCode reads the
                // status.
                try (OutputStream os = httpsURLConnection.getOutputStream()) {
                    byte[] input = contentType.getTypeInterface().encodeData(body);
                    os.write(input, 0, input.length);
                }

                int responseCode = httpsURLConnection.getResponseCode();

                // HTTP_OK is 200 and HTTP_PARTIAL is 206, so a 204 takes the success path while a
                // 301 or 404 reads the error stream.
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_PARTIAL) {
                    byte[] responseData = getResponseArray(httpsURLConnection.getInputStream());
                    logApiResponse(apiURL, responseData, responseCode, httpsURLConnection, MethodType.PUT);
                    responseListener.onResponse(responseData);
                    break;
                } else {
                    byte[] errorData = getResponseArray(httpsURLConnection.getErrorStream());
                    logApiResponse(apiURL, errorData, responseCode, httpsURLConnection, MethodType.PUT);
                    responseListener.onError(errorData);
                }
            } catch (Exception e) {
                // If errorOccurred throws, the listener gets onErrorAfterRetry. Either way the
                // loop goes back to shouldRetry, and finally still disconnects first.
                try {
                    CFLoggerService.getInstance().e(getTAG(), e.getMessage());
                    retryStrategy.errorOccurred();
                    continue;
                } catch (Exception exception) {
                    CFLoggerService.getInstance().e(getTAG(), exception.getMessage());
                    responseListener.onErrorAfterRetry();
                    continue;
                }
            } finally {
                if (httpsURLConnection != null) httpsURLConnection.disconnect();
            }
            // An error response from the server is final; only exceptions are retried
            break;
        }

        responseListener.onFinish();
    }

    @Override
    public void cancelOngoingCall() {
        isCancelled = true;
        if (httpsURLConnection != null) {
            logCancelApi(httpsURLConnection.getURL().toString(), MethodType.PUT);
            httpsURLConnection.disconnect();
        }
    }
}
