/*
 * Hands out a builder for Apache's asynchronous HTTP client. The caller adds its own settings and
 * builds the client.
 */
package de.is2.upad.events.http;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.win.WindowsCredentialsProvider;
import org.apache.http.impl.auth.win.WindowsNTLMSchemeFactory;
import org.apache.http.impl.auth.win.WindowsNegotiateSchemeFactory;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;

/**
 * Builders of asynchronous HTTP clients that log in to proxies and servers with the Windows
 * user's own NTLM or Negotiate credentials, where Windows offers them.
 */
public class AsyncWinHttpClients {

	public static HttpAsyncClientBuilder custom() {
		HttpAsyncClientBuilder builder = HttpAsyncClients.custom();
		// Off Windows, or without native auth support, the builder is returned untouched, with the
		// library's default credentials and schemes.
		if (WinHttpClients.isWinAuthAvailable()) {
			// Credentials not served by Windows fall back to the system default provider, which
			// Basic and Digest use. NTLM and Negotiate use the Windows schemes, whose null
			// argument leaves the service principal name unset.
			builder.setDefaultCredentialsProvider(new WindowsCredentialsProvider(new SystemDefaultCredentialsProvider()))
					.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create()
							.register(AuthSchemes.BASIC, new BasicSchemeFactory())
							.register(AuthSchemes.DIGEST, new DigestSchemeFactory())
							.register(AuthSchemes.NTLM, new WindowsNTLMSchemeFactory(null))
							.register(AuthSchemes.SPNEGO, new WindowsNegotiateSchemeFactory(null))
							.build());
		}
		return builder;
	}
}
