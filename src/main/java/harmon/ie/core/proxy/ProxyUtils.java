package harmon.ie.core.proxy;

import android.util.Pair;

import harmon.ie.core.httpCredentials.HttpCredentials;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxyUtils {

	/**
	 * The device's proxy as (host, port), from the http.proxyHost and http.proxyPort properties
	 * that Android sets; each is null when there is no proxy.
	 */
	public static Pair<String, String> getSystemProxySettings() {
		return new Pair<String, String>(System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"));
	}

	/**
	 * Routes the client through the proxy of GlobalProxyFactory.createProxy(), with the proxy's
	 * credentials, when it has a host; otherwise the client connects directly.
	 */
	public static void setDefaultHttpClientProxy(DefaultHttpClient client) throws Exception {
		ProxyWithCreds proxy = GlobalProxyFactory.createProxy();
		if (proxy.getHost() == null || proxy.getHost().isEmpty()) {
			return;
		}
		int port = Integer.parseInt(proxy.getPort());
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy.getHost(), port));
		HttpCredentials.setCredentials(client, proxy.getUsername(), proxy.getPassword(), new AuthScope(proxy.getHost(), port));
	}
}
