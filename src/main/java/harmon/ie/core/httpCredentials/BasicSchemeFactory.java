/*
 * Supplies Basic auth schemes that accept the combined NTLM-and-Basic credentials: authenticate
 * swaps them for their basic form, the user name as typed plus the password, before building the
 * header, and other credentials pass through unchanged.
 */
package harmon.ie.core.httpCredentials;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.HttpParams;

public class BasicSchemeFactory implements AuthSchemeFactory {
	public AuthScheme newInstance(HttpParams params)
	{
		return new BasicScheme()
		{
			@Override
			public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
				if(credentials instanceof DualBasicAndNTCredentials)
					credentials = ((DualBasicAndNTCredentials)credentials).getBasicCredentials();
				return super.authenticate(credentials, request);
			}
		};
	}
}
