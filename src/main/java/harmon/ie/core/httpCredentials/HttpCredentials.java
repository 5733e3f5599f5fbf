/*
 * Configures an Apache HttpClient so one user name and password serve both NTLM and Basic.
 * setCredentials registers the NTLM factory, replaces the stock Basic scheme with one that unpacks
 * combined credentials, then stores a single DualBasicAndNTCredentials whose NT part comes from
 * parsePrincipal and whose Basic part keeps the name as typed. Both factories are static, created
 * on first use and shared by every client configured here.
 */
package harmon.ie.core.httpCredentials;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTUserPrincipal;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpCredentials 
{
	private static AuthSchemeFactory ntlmSchemeFactory = null;
	private static AuthSchemeFactory basicSchemeFactory = null;
	public static NTUserPrincipal parsePrincipal(String userName)
	{
		NTUserPrincipal ntUser;
		String[] userSplit = userName.split("\\\\");
			if(userSplit.length > 1)
				ntUser = new NTUserPrincipal(userSplit[0], userSplit[1]);
		else
		{
			userSplit = userName.split("@");
			if(userSplit.length > 1)
				ntUser = new NTUserPrincipal(userSplit[1], userSplit[0]);
			else
				ntUser = new NTUserPrincipal("", userName);
			
		}
		return ntUser;
	}
	
	public static void setCredentials(DefaultHttpClient defaultHttpClient, String userName, String password)
	{
		setCredentials(defaultHttpClient, userName, password, AuthScope.ANY);
	}
	
	public static void setCredentials(DefaultHttpClient defaultHttpClient, String userName, String password, AuthScope scope)
	{
		defaultHttpClient.getAuthSchemes().register("NTLM", getNTLMSchemeFactory());

		defaultHttpClient.getAuthSchemes().unregister(AuthPolicy.BASIC);
		defaultHttpClient.getAuthSchemes().register(AuthPolicy.BASIC, getBasicSchemeFactory());


		// With a null or empty user name the schemes are still registered, but no credentials are
		// stored.
		if((userName != null) && (!userName.isEmpty()))
		{
			NTUserPrincipal ntUser = parsePrincipal(userName);
			defaultHttpClient.getCredentialsProvider().setCredentials(new AuthScope(scope),
					new DualBasicAndNTCredentials(userName, ntUser.getUsername(), password, ntUser.getDomain()));
		}
	}
	
	private static AuthSchemeFactory getNTLMSchemeFactory() {
		if(ntlmSchemeFactory == null)
			ntlmSchemeFactory = new NTLMSchemeFactory();
		return ntlmSchemeFactory;
	}
	
	private static AuthSchemeFactory getBasicSchemeFactory() {
		if(basicSchemeFactory == null)
			basicSchemeFactory = new BasicSchemeFactory();
		return basicSchemeFactory;
	}
}
