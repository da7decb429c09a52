/*
 * Sends an HTTPS GET request, turning the body, when one is given, into the query string, and
 * retries when an exception is thrown. makeApiCall follows the same loop as the other RestApi
 * subclasses: onStart, the network check, passes that stop on any HTTP status or on a cancel, and
 * onFinish at the end. getURL builds the query from body.toMap() and replaces any query already in
 * apiURL. The connection lives in a volatile field shared with cancelOngoingCall.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class GETApi extends RestApi {
    @Override
    String getTAG() {
        return "GETApi";
    }

    /**
     * Volatile because cancelOngoingCall reads it on the cancelling thread.
     */
    volatile HttpsURLConnection httpsURLConnection = null;

    @Override
    public void makeApiCall(String apiURL, ContentType contentType, Map<String, String> headers, IConversion body, INetworkChecks networkChecks, ResponseListener responseListener) {
        responseListener.onStart();

        if(isNetworkCheckInvalid(networkChecks, responseListener)) {
            return;
        }

        RetryStrategy retryStrategy = new RetryStrategy();

        while (retryStrategy.shouldRetry()) {
            if(isCancelled) {
                responseListener.onRequestCancelled();
                responseListener.onFinish();
                return;
            }

            try {
                URL url;
                // A null body means apiURL is used unchanged, keeping any query it already has.
                if(body != null) {
                    url = getURL(apiURL, body.toMap());
                } else {
                    url = new URL(apiURL);
                }

                httpsURLConnection = (HttpsURLConnection) url.openConnection();

                httpsURLConnection.setRequestMethod(MethodType.GET.name());
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setConnectTimeout(CF_DEFAULT_CONNECTION_TIMEOUT);
                httpsURLConnection.setReadTimeout(CF_DEFAULT_READ_TIMEOUT);

                Map<String, String> contentMap = contentType.getTypeInterface().getRequestProperties();
                for (String key : contentMap.keySet()) {
                    httpsURLConnection.setRequestProperty(key, contentMap.get(key));
                }

                // Unlike the POST and DELETE classes, this class allows null headers and skips
                // them.
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        httpsURLConnection.setRequestProperty(key, headers.get(key));
                    }
                }

                // The logged URL is the connection's own, so it includes the built query string.
                logApiRequest(httpsURLConnection.getURL().toString(), contentType, body, httpsURLConnection, MethodType.GET);
                int responseCode = httpsURLConnection.getResponseCode();

                // Statuses 200 to 206 count as success; any other status goes to onError and, like
                // success, is not retried.
                if (responseCode >= HttpsURLConnection.HTTP_OK && responseCode <= HttpsURLConnection.HTTP_PARTIAL) {
                    byte[] responseData = getResponseArray(httpsURLConnection.getInputStream());

                    logApiResponse(httpsURLConnection.getURL().toString(), responseData, responseCode, httpsURLConnection, MethodType.GET);
                    responseListener.onResponse(responseData);
                    break;
                } else {
                    byte[] errorData = getResponseArray(httpsURLConnection.getErrorStream());

                    logApiResponse(httpsURLConnection.getURL().toString(), errorData, responseCode, httpsURLConnection, MethodType.GET);
                    responseListener.onError(errorData);
                    break;
                }
            } catch (Exception exception) {
                try {
                    CFLoggerService.getInstance().e(getTAG(), exception.getMessage());
                    retryStrategy.errorOccurred();
                } catch (Exception e) {
                    CFLoggerService.getInstance().e(getTAG(), e.getMessage());
                    responseListener.onErrorAfterRetry();
                }
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }

        responseListener.onFinish();
    }

    /**
     * Keys are appended as given and only values are URL-encoded, so keys must already be
     * URL-safe; the order follows the map's iteration order.
     */
    private URL getURL(String url, Map<String, String> map) throws URISyntaxException, UnsupportedEncodingException, MalformedURLException {
        StringBuilder query = new StringBuilder();

        boolean isFirst = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Entries with null values are dropped, and the '&' separator is added only after a
            // first pair has been written.
            if(entry.getValue() == null) continue;
            if (isFirst)
                isFirst = false;
            else
                query.append("&");

            query.append(entry.getKey())
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        URI uri = new URI(url);
        // The query is appended as built: passed to the URI constructor, its '%' would be quoted
        // a second time.
        URI encodeUri = new URI(uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null,
                null);

        return new URL(encodeUri + "?" + query);
    }

    @Override
    public void cancelOngoingCall() {
        isCancelled = true;
        if(httpsURLConnection != null){
            logCancelApi(httpsURLConnection.getURL().toString(), MethodType.GET);
            httpsURLConnection.disconnect();
        }
    }
}
