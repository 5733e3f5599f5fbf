/*
 * Keeps one process-wide proxy configuration in static fields and turns it into ProxyWithCreds
 * objects. setProxySettings has to run before createProxy, which dereferences type, and each call
 * overwrites all five fields.
 */
package harmon.ie.core.proxy;

import android.util.Pair;

public class GlobalProxyFactory {

	static String type;
	static String username;
	static String password;
	static String host;
	static String port;

	public static void setProxySettings(String type, String username, String password,
			String host, String port) {
		GlobalProxyFactory.type = type;
		GlobalProxyFactory.username = username;
		GlobalProxyFactory.password = password;
		GlobalProxyFactory.host = host;
		GlobalProxyFactory.port = port;
	}

	public static ProxyWithCreds createProxy() throws Exception {
		ProxyWithCreds proxy = null;
		// "system" takes host and port from ProxyUtils, "manual" uses the stored ones, both keep
		// stored credentials, and other types give an empty proxy.
		if (type.equals("system")) {
			Pair<String, String> hostPort = ProxyUtils.getSystemProxySettings();
			proxy = new ProxyWithCreds(hostPort.first, hostPort.second, username, password);
		} else if (type.equals("manual")) {
			proxy = new ProxyWithCreds(host, port, username, password);
		} else {// none type
			proxy = new ProxyWithCreds();
		}

		return proxy;
	}
}
