/*
 * Creates a new DefaultHttpClient on every call. The flag changes only how https connections are
 * set up; when it is true, the client keeps httpclient's default scheme registry.
 */
package harmon.ie.core;

import java.security.cert.X509Certificate;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientFactory {

	/**
	 * With validateSSL false, https accepts any certificate and any host name.
	 */
	public static DefaultHttpClient createHttpClient(boolean validateSSL) throws Exception {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (!validateSSL) {
			SSLSocketFactory socketFactory = new SSLSocketFactory(new TrustStrategy() {
				@Override
				public boolean isTrusted(X509Certificate[] chain, String authType) {
					return true;
				}
			}, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			// The registry is keyed by scheme name, so this factory serves every https URL,
			// including URLs with their own port; 443 is only the port used when a URL names none.
			httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, socketFactory));
		}
		return httpClient;
	}
}
