/*
 * Posts JSON bodies asynchronously through the shared CloseableHttpAsyncClient and delivers each
 * reply as an event-bus message instead of a return value. The public entry point fixes three
 * retries and no credentials. The protected overload builds the POST with JSON headers, optional
 * basic auth and a per-URL proxy, then attaches a callback. That callback resends on 302/307
 * redirects and, after a failure, refreshes the proxy and retries; every other reply is wrapped
 * with its event name and published by handleComplete.
 */
package de.is2.upad.events.http;

import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus.Address;
import de.is2.upad.insigncom.VertxBus.InSignPairingMethod;
import de.is2.upad.logging.Log;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Performs all HTTP requests.
 *
 */
@Component
@Scope("singleton")
public class RequestHelper {

    @Autowired
    private HttpClientWithOwnRequest clientWithOwnRequest;

    /**
     * NotificationSender injects this class and this class injects it back; field injection on
     * singletons lets Spring resolve that cycle.
     */
    @Autowired
    private INotificationSender notificationSender;

    @Autowired
    private ProxyHandling proxy;

    @Autowired
    private IVertxManager vertxManager;


	/**
	 * Sends a JSON request to the inSign-Backend, retrying up to three times,
	 * and publishes the response on the event-bus.
	 */
	public Future<HttpResponse> doHTTPJSONRequest(String json, String targetURL, Address address, final String event) {

		// A count of three allows up to four attempts. Redirects and failures draw from the same
		// counter, so one redirect followed by two failures leaves one retry.
		return doHTTPJSONRequest(json, targetURL, null, null, address, event, 3);

	}


	protected Future<HttpResponse> doHTTPJSONRequest(final String json, final String targetURL, final String username,
			final String password, final Address address, final String event, final int retry){

		final String url;
		if (!targetURL.toLowerCase().matches("^\\w+://.*")) {
			url = "http://" + targetURL;
		} else {
			url = targetURL;
		}
		final HttpPost httpRequest = new HttpPost(url);

		StringEntity se = new StringEntity(json, Consts.UTF_8);

		se.setContentType(new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.toString()));

		httpRequest.setEntity(se);

		httpRequest.setHeader("Accept", ContentType.APPLICATION_JSON.toString());


		if (username != null && password != null) {
			httpRequest.addHeader("Authorization", encodeBasicAuth(username, password));
		}

		// The proxy is looked up again for each attempt, so a retry after proxy.reinit() can use a
		// different proxy.
		InetSocketAddress proxyAdress = proxy.getProxyAdress(url);
		// Under RequestConfig a negative timeout means undefined, so the client's system defaults
		// apply.
		httpRequest.setConfig(configure(-1, -1, proxyAdress));


		Log.jlog.debug("Starting Request to target: " + targetURL);

		CloseableHttpAsyncClient closeableHttpClient = clientWithOwnRequest.getCloseableHttpClient();

		// The callback captures the final parameters, so each retry reuses the same body,
		// credentials, address and event.
		FutureCallback<HttpResponse> callback = new FutureCallback<HttpResponse>() {

			@Override
			public void completed(HttpResponse response) {
				// The body is read before releaseConnection, because getResponseString consumes
				// the entity.
				int status = response.getStatusLine().getStatusCode();
				String responseString = getResponseString(response);
				Log.jlog.debug("Request completed for: " + targetURL + " with status " + status + ": " + responseString);

				httpRequest.releaseConnection();

				/* try resending on redirect */
				if ((status == 302 || status == 307) && retry > 0) {
					// The resend goes to the redirect target. Its future is not returned to the
					// caller, and the redirect response is not handled.
					doHTTPJSONRequest(json, URI.create(url).resolve(response.getFirstHeader("Location").getValue()).toString(),
							username, password, address, event, retry - 1);
					return;
				}

				// A 302 reply with no retries left is published here as an ordinary reply. Any
				// status that is not a redirect, including 4xx and 5xx, also ends up here.
				handleComplete(responseString, status, address, event);
			}

			@Override
			public void failed(Exception ex) {
				httpRequest.releaseConnection();

				// A retry resends to the normalized url after a one-second pause, and the error is
				// logged either way. At zero retries nothing is published, so listeners get no
				// event for this request.
				if (retry > 0) {
					try {
						Log.jlog.debug("Retrying failed request for " + targetURL + " -> updating proxy");
						proxy.reinit();
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag; the retry still goes ahead.
						Thread.currentThread().interrupt();
					}

					doHTTPJSONRequest(json, url, username, password, address, event, retry - 1);
				}

				Log.jlog.error("Request failed", ex);
			}

			@Override
			public void cancelled() {
				// A cancelled request only releases its connection and publishes nothing.
				httpRequest.releaseConnection();
			}

		};

		return closeableHttpClient.execute(httpRequest, callback);
	}



	/**
	 * Encodes Username:Password into base64-String which can be used
	 * as value of an HTTP basic authentication header.
	 */
	public String encodeBasicAuth(final String username, final String password) {
		// Example: "a" and "b" encode "a:b" as "YTpi", giving "Basic YTpi". getBytes() uses the
		// platform default charset.
		Base64 base64 = new Base64();
		String userpassencoded = new String(base64.encode((username + ":" + password).getBytes()));
		return "Basic " + userpassencoded;
	}


	/**
	 * Writes an http-response to String.
	 */
	public String getResponseString(HttpResponse response) {

		// If reading fails, the empty string is returned, and handleComplete then treats it as a
		// non-JSON error body.
		String stringResponse = "";
		try {

			stringResponse = EntityUtils.toString(response.getEntity(), Consts.UTF_8);

		} catch (IOException e) {
			Log.jlog.error(e);
		}
		// Makes sure the entity is fully consumed even when toString threw.
		EntityUtils.consumeQuietly(response.getEntity());

		return stringResponse;

	}


	/**
	 * Configures the http-request-parameters, mainly proxy-configuration.
	 */
	protected RequestConfig configure(final int connectionTimeout, final int socketTimeout, final InetSocketAddress proxyAdress) {

		RequestConfig.Builder builder = RequestConfig.custom();
		builder.setConnectTimeout(connectionTimeout);
		builder.setSocketTimeout(socketTimeout);
		// The wait for a pooled connection reuses the connect timeout value.
		builder.setConnectionRequestTimeout(connectionTimeout);

		if(proxyAdress != null) {
			HttpHost proxyHost = new HttpHost(proxyAdress.getHostName(), proxyAdress.getPort());
			builder.setProxy(proxyHost);
			Log.jlog.debug("Requestconfig proxy set to " + proxyHost.getHostName() + ":" + proxyHost.getPort());

		}

		return builder.build();

	}

	/**
	 * Publishes the complete response via event-bus for higher-level after encapsulation in a Json-Object.
	 */
	private void handleComplete(String responseString, int responseStatus, Address address, String event) {

		// The body must be a JSON object. Anything else, such as an HTML error page or the empty
		// string from a failed read, counts as an error with the HTTP status as its code.
		JsonObject body;
		try {
			body = new JsonObject(responseString);
		} catch (DecodeException e) {
			// For example, a 502 HTML page becomes an object with error 502 and the page text as
			// its message.
			body = new JsonObject().put("error", responseStatus).put("message", responseString);
		}

		Map<String, Object> map = new HashMap<>();
		map.put("event", event);
		map.put("message", body);

		// A successful HTTP status whose JSON body has error greater than 0 also takes this
		// branch. An error of 0, or no error field, is published normally.
		if (body.getInteger("error") != null && body.getInteger("error") > 0) {
			Log.jlog.warn("ResponseError: " + body.getString("message"));

			// Error replies are forwarded only for status 599 or a checktoken event, and they are
			// always relabelled as checktoken on RESPONSE_PAIRING. A 500 reply to sendnotify, for
			// example, is only logged.
			if (responseStatus == 599 || event.equals(InSignPairingMethod.checktoken.name())) {
				map.put("event", InSignPairingMethod.checktoken.name());
				getVertxManager().getEventBus().publish(Address.RESPONSE_PAIRING.name(), new JsonObject(map));
			}

		} else {
			// On success the message goes to the caller's address with the event name and the
			// parsed body.
			getVertxManager().getEventBus().publish(address.name(), new JsonObject(map));
		}

	}

    public INotificationSender getNotificationSender() {
        return notificationSender;
    }

    public IVertxManager getVertxManager() {
        return vertxManager;
    }

}
