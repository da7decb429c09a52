/*
 * Sends an HTTPS POST like POSTApi, but when pins are set it checks the server's public key before
 * writing the body. makeApiCall connects explicitly, calls validatePinning if validPins is
 * non-empty, then writes the encoded body and reads the status. validatePinning builds the trusted
 * chain from the platform trust store through getTrustManagerExtensions and trustedChain. It
 * hashes the first certificate's public key with SHA-256 and looks the Base64 result up in
 * validPins. A pin failure is thrown as an SSL exception, so it takes the same retry path as any
 * other exception.
 */
package com.cashfree.pg.network;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class POSTApiWithSSLPin extends RestApi {

    @Override
    String getTAG() {
        return "POSTApiSSLPin";
    }

    /**
     * Volatile because it is shared with cancelOngoingCall; trustedChain also reads it for the
     * server certificates and host.
     */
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
            // Checked once per pass, so a cancel made during a pass is seen only if the loop runs
            // again.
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

                for(String key : headers.keySet()) {
                    httpsURLConnection.setRequestProperty(key, headers.get(key));
                }

                logApiRequest(apiURL, contentType, body, httpsURLConnection, MethodType.POST);

                // connect() runs the TLS handshake now, so the server certificates are available
                // for pinning before any byte of the body is sent.
                httpsURLConnection.connect();

                // With no pins, no pin check runs and the request proceeds as in POSTApi.
                if(!validPins.isEmpty()) {
                    validatePinning();
                }

                try (OutputStream os = httpsURLConnection.getOutputStream()) {
                    byte[] input = contentType.getTypeInterface().encodeData(body);
                    os.write(input, 0, input.length);
                }

                int responseCode = httpsURLConnection.getResponseCode();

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
                // Pin failures also land here and are retried like any other exception.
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
     * Initializing with a null KeyStore loads the platform's default trust anchors; the first
     * X509TrustManager found is wrapped so that the verified chain can be read.
     */
    private X509TrustManagerExtensions getTrustManagerExtensions() throws NoSuchAlgorithmException, KeyStoreException, SSLException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);

        // Find first X509TrustManager in the TrustManagerFactory
        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        return new X509TrustManagerExtensions(x509TrustManager);
    }

    private void validatePinning() throws SSLException, NoSuchAlgorithmException, KeyStoreException {
        String certChainMsg = "";
        X509TrustManagerExtensions trustManagerExt = getTrustManagerExtensions();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            List<X509Certificate> trustedChain = trustedChain(trustManagerExt);

            // A null or empty chain skips the comparison and falls through to the pinning failure
            // below with an empty chain message.
            if(trustedChain != null && !trustedChain.isEmpty()) {
                // Only the first certificate of the trusted chain, the server's own, is compared,
                // so a pin of an intermediate or root key never matches.
                X509Certificate cert = trustedChain.get(0);
                byte[] publicKey = cert.getPublicKey().getEncoded();
                md.update(publicKey, 0, publicKey.length);
                // getEncoded gives the SubjectPublicKeyInfo bytes; entries in validPins must be
                // the bare Base64 SHA-256 hash, without the "sha256/" prefix used in the message.
                String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                certChainMsg += "sha256/" + pin + " : " + cert.getSubjectDN().toString() + "\n";

                // A match returns at once; a mismatch continues to the throw below, which lists
                // the computed pin and the subject.
                if (validPins.contains(pin)) return;
            }
        } catch (Exception e) {
            throw new SSLException(e);
        }

        throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n" + certChainMsg);
    }

    /**
     * checkServerTrusted verifies the raw server chain against the platform anchors for this host
     * and returns the path it built; if it throws, the error is wrapped as an SSLException.
     */
    private List<X509Certificate> trustedChain(X509TrustManagerExtensions trustManagerExt) throws SSLException {
        Certificate[] serverCerts = httpsURLConnection.getServerCertificates();
        X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
        String host = httpsURLConnection.getURL().getHost();
        try {
            return trustManagerExt.checkServerTrusted(untrustedCerts, "RSA", host);
        } catch (Exception e) {
            throw new SSLException(e);
        }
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
