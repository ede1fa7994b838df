package de.is2.upad.events.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Finds the HTTP proxy for a URL, from the JVM's proxy settings and the system's.
 */
@Component
@Scope("singleton")
public class ProxyHandling {

	static {
		System.setProperty("java.net.useSystemProxies", "true");
	}

	private ProxySelector selector = ProxySelector.getDefault();

	/**
	 * @return the HTTP proxy for the URL, null when it is reached directly
	 */
	public InetSocketAddress getProxyAdress(String url) {
		for (Proxy proxy : selector.select(URI.create(url))) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				return (InetSocketAddress) proxy.address();
			}
		}
		return null;
	}

	/**
	 * Reads the proxy settings again.
	 */
	public void reinit() {
		selector = ProxySelector.getDefault();
	}
}
