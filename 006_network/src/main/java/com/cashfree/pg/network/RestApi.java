/*
 * Base for HTTPS calls: subclasses implement makeApiCall and cancelOngoingCall, and this class
 * supplies the offline check, request and response logging, and stream reading. A subclass calls
 * isNetworkCheckInvalid first and logApiRequest once headers are set. After the status is known it
 * calls getResponseArray and then logApiResponse. The volatile isCancelled flag is the state
 * shared between the calling thread and the cancelling thread.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

abstract public class RestApi {
    /**
     * Written by a subclass's cancelOngoingCall; volatile so the thread running makeApiCall sees
     * the write.
     */
    volatile boolean isCancelled = false;
    /**
     * Controls whether the body appears in both the debug log and the curl line's --data-raw part;
     * headers are logged either way.
     */
    boolean isBodyLoggingEnable = true;
    final Set<String> validPins = new HashSet<>();

    /**
     * Timeouts in milliseconds, fixed at build time from BuildConfig.
     */
    final static int CF_DEFAULT_READ_TIMEOUT = BuildConfig.CF_DEFAULT_READ_TIMEOUT;
    final static int CF_DEFAULT_CONNECTION_TIMEOUT = BuildConfig.CF_DEFAULT_CONNECTION_TIMEOUT;

    abstract String getTAG();

    abstract public void makeApiCall(
            String apiURL,
            ContentType contentType,
            Map<String, String> headers,
            IConversion body,
            INetworkChecks networkChecks,
            ResponseListener responseListener
    );

    /**
     * Calls onNetworkNotConnected and onFinish itself, so a caller that gets true must return at
     * once without calling onFinish again.
     */
    boolean isNetworkCheckInvalid(INetworkChecks networkChecks, ResponseListener responseListener) {
        if (!networkChecks.isNetworkConnected()) {
            responseListener.onNetworkNotConnected();
            responseListener.onFinish();
            return true;
        }
        return false;
    }

    abstract public void cancelOngoingCall();

    protected void logApiRequest(
            String apiURL,
            ContentType contentType,
            IConversion conversion,
            HttpsURLConnection httpsURLConnection,
            MethodType methodType
    ) {
        CFLoggerService.getInstance().d(
                getTAG(),
                String.format("--> %s %s", methodType.name(), apiURL)
        );
        // Reads the properties already set on the connection, so this must run after headers are
        // added and before connecting, when getRequestProperties would throw.
        Map<String, List<String>> headers = httpsURLConnection.getRequestProperties();
        for (String key : headers.keySet()) {
            List<String> values = headers.get(key);

            // A header with several values is printed as an array, such as [a, b]; a single value
            // is printed alone.
            if (values.size() != 0)
                CFLoggerService.getInstance().d(
                        getTAG(),
                        String.format("%s: %s", key, values.size() > 1 ? Arrays.toString(headers.get(key).toArray()) : values.get(0))
                );
        }
        byte[] rawRequestBody;
        String data = null;

        try {
            // GET bodies are never encoded or logged. The body is encoded a second time here,
            // separately from the bytes the subclass writes.
            if (conversion != null && methodType != MethodType.GET) {
                rawRequestBody = contentType.getTypeInterface().encodeData(conversion);
                data = new String(rawRequestBody);

                if (isBodyLoggingEnable)
                    CFLoggerService.getInstance().d(
                            getTAG(),
                            String.format("Body: %s", data)
                    );
            }
            createCurlRequest(apiURL, methodType, headers, data);
        } catch (Exception e) {
            CFLoggerService.getInstance().d(getTAG(), e.getMessage());
            createCurlRequest(apiURL, methodType, headers, data);
        }

        CFLoggerService.getInstance().d(getTAG(), "--> END " + methodType.name());
    }

    /**
     * Builds a curl command logged at verbose level. Only the first value of each header is kept,
     * so values [a, b] for Key give --header 'Key:a'.
     */
    private void createCurlRequest(String url, MethodType methodType, Map<String, List<String>> headers, String data) {
        StringBuilder base = new StringBuilder("curl --location --request ").append(methodType.name());

        base.append(" '").append(url).append("' ");

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (!entry.getValue().isEmpty() && entry.getValue().size() > 0)
                base.append("--header ").append("'").append(entry.getKey()).append(":").append(entry.getValue().get(0)).append("' ");
        }

        if (data != null && isBodyLoggingEnable) base.append("--data-raw ").append("'").append(data).append("'");

        CFLoggerService.getInstance().v(getTAG(), base.toString());
    }

    void logApiResponse(
            String url,
            byte[] response,
            int responseCode,
            HttpsURLConnection conn,
            MethodType methodType
    ) throws IOException {
        // getResponseMessage may throw IOException, which reaches the caller's catch and counts as
        // a failed attempt.
        CFLoggerService.getInstance().d(
                getTAG(),
                String.format("<-- %s %s %s", responseCode, conn.getResponseMessage(), url)
        );
        Map<String, List<String>> headers = conn.getHeaderFields();
        for (String key : headers.keySet()) {
            List<String> values = headers.get(key);

            if (values.size() != 0)
                CFLoggerService.getInstance().d(
                        getTAG(),
                        String.format("%s: %s", key, values.size() > 1 ? Arrays.toString(headers.get(key).toArray()) : values.get(0))
                );
        }
        // The body is decoded with the platform default charset for logging only; the caller keeps
        // the raw bytes.
        CFLoggerService.getInstance().d(
                getTAG(),
                String.format("Response Body: %s", new String(response))
        );
        CFLoggerService.getInstance().d(getTAG(), "<-- END HTTP");
    }

    void logCancelApi(String apiURL, MethodType methodType) {
        CFLoggerService.getInstance().d(getTAG(), "--> END " + methodType.name());
        CFLoggerService.getInstance().d(
                getTAG(),
                String.format("<-- %s %s", "Cancelled", apiURL)
        );
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes; a read failure is logged and the bytes
     * gathered so far are returned. A null stream, which getErrorStream can return, throws inside
     * the try, is skipped by the null check, and yields an empty array.
     */
    byte[] getResponseArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte data[] = new byte[1024];
            int nRead;

            while ((nRead = inputStream.read(data, 0, data.length)) != -1)
                buffer.write(data, 0, nRead);
        } catch (Exception e) {
            CFLoggerService.getInstance().e(getTAG(), e.getMessage());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            buffer.close();
        }
        return buffer.toByteArray();
    }
}
