/*
 * Lazily builds and starts one shared asynchronous Apache HTTP client, then hands the same
 * instance to every later caller. The client has 9-second socket, connect and pool-lease timeouts,
 * and an interceptor that logs each Set-Cookie header of every response. When the
 * upad.sslhandshake property is true, the builder also gets a TLSv1.2 context whose trust checks
 * only log a warning. close shuts the client down at bean destruction, but only if
 * getCloseableHttpClient ever created it.
 */
package de.is2.upad.events.http;

import de.is2.upad.logging.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class HttpClientWithOwnRequest {
    
    /**
     * When true, getCloseableHttpClient installs its own TLSv1.2 SSL context on the builder; when
     * false, the builder keeps its default SSL setup.
     */
    @Value("${upad.sslhandshake}")
    private boolean ignoreSSLhandshake;
    /**
     * Stays null until the first call to getCloseableHttpClient; close relies on that null to tell
     * whether a client was ever built.
     */
    private CloseableHttpAsyncClient httpclient;

    /**
     * Creates a CloseableHttpAsyncClient
     * 
     * @return CloseableHttpAsyncClient
     */
    public CloseableHttpAsyncClient getCloseableHttpClient() {
        // Builds the client only on the first call; every later call returns the already started
        // instance.
        if (httpclient == null) {
            // add a HttpResponseInterceptor to log all response cookies
            HttpResponseInterceptor responseinterceptor = (response, context) -> {
                // getHeaders returns an empty array when no cookie is set, so the loop then logs
                // nothing.
                Header[] headers = response.getHeaders("Set-Cookie");
                for (Header h : headers) {
                    Log.jlog.info("received cookies: " + h.getValue());
                }
            };
            
            // Only a warning: the builder below is used whether or not integrated Windows
            // authentication is available.
            if(!WinHttpClients.isWinAuthAvailable()) {
                Log.jlog.warn("Integrated Win auth is not supported!");
            }

            // All three limits are in milliseconds: 9000 ms for reading the socket, for opening
            // the connection, and for leasing a connection from the pool.
            RequestConfig requestConfig =
                    RequestConfig.custom()
                            .setSocketTimeout(9000)
                            .setConnectTimeout(9000)
                            .setConnectionRequestTimeout(9000).build();

            // Added first, so the cookie-logging interceptor runs before any interceptor the
            // builder adds itself.
            HttpAsyncClientBuilder clientBuilder = AsyncWinHttpClients.custom()
                    .addInterceptorFirst(responseinterceptor)
                    .setDefaultRequestConfig(requestConfig);

            if (ignoreSSLhandshake) {
                Log.jlog.warn("ignoreSSLhandshake: " + ignoreSSLhandshake);
                SSLContext sslContext = null;

                // The context is initialized with no key managers, a single trust manager and a
                // fresh SecureRandom. If getInstance or init throws, only the message is logged,
                // and sslContext keeps whatever value it had at that point.
                try {
                    sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, new TrustManager[] {new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            Log.jlog.warn("not validating getAcceptedIssuers");
                            return null;
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            Log.jlog.warn("not validating checkClientTrusted");
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) {
                            Log.jlog.warn("not validating checkServerTrusted");
                        }
                    }}, new SecureRandom());
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    Log.jlog.error("SSLSocketFactory Handshake Exeception : " + e.getMessage());
                }
                

                clientBuilder.setSSLContext(sslContext);
            }
            // Building alone does not start I/O; the client must be started before any request is
            // run, which is why start follows directly.
            httpclient = clientBuilder.build();
            
            // start the async client
            httpclient.start();
        }

        return httpclient;
    }

    /**
     * Closes the async client and its I/O threads, if it was started.
     */
    @PreDestroy
    public void close() throws IOException {
        // Avoids creating a client at shutdown just to close it when none was ever requested.
        if (httpclient != null) {
            httpclient.close();
        }
    }
}
