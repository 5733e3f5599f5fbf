/*
 * Sends a request with Apache HttpClient. sendRequest configures the client from RequestArgs (SSL
 * validation, connect timeout, redirect policy, credentials, proxy), builds a request object for
 * the named method, copies headers and WebView cookies, and executes it. It then takes the final
 * URL from the redirect handler, stores response cookies, and feeds status, headers and body into
 * a ResponseBuilder whose JSON is returned. A new redirect handler is made per request, since it
 * records each location followed.
 */
package harmon.ie.cordova.plugins.httpRequest;

import android.webkit.CookieManager;

import harmon.ie.core.HttpClientFactory;
import harmon.ie.core.Utils;
import harmon.ie.core.httpCredentials.HttpCredentials;
import harmon.ie.core.proxy.ProxyUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpRequestCommand extends BaseHttpRequestCommand {	
	
	protected JSONObject sendRequest(RequestArgs requestArgs) throws Exception {
		URL requestedUrl = requestArgs.getUrl();
		DefaultHttpClient httpClient = HttpClientFactory.createHttpClient(requestArgs.isValidateSSL());
		// Connection timeout comes from RequestArgs, 3000 ms when the request did not set it.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), requestArgs.getTimeoutMilliSec());
		
		CustomRedirectHandler redirectHandler = new CustomRedirectHandler(requestArgs.isAutoRedirect(), requestedUrl);
		
		httpClient.setRedirectHandler(redirectHandler);

		HttpCredentials.setCredentials(httpClient, requestArgs.getUsername(), requestArgs.getPassword());
		ProxyUtils.setDefaultHttpClientProxy(httpClient);

		//Create a httpUriRequest with the correct method and add the body.
		HttpUriRequest request = createRequest(requestArgs.getMethod(), requestedUrl, requestArgs.getBody());

		//Add all headers
		for (Map.Entry<String, List<String>> header : requestArgs.getHeaders().entrySet()) {
			// Only the first value of each header is sent; setHeader replaces any earlier value of
			// the same name.
			request.setHeader(header.getKey(), header.getValue().get(0));
		}
		
		String cookies = CookieManager.getInstance().getCookie(requestedUrl.toString());
		if(cookies != null) {
			// Set after the caller's headers, so WebView cookies override a Cookie header given in
			// the request.
			request.setHeader("Cookie", cookies);
		}

		HttpResponse httpResponse = httpClient.execute(request);
		
		// Equals the requested URL when no redirect was followed.
		URL actualUrl = redirectHandler.getLastLocation();
		
		ResponseBuilder builder = new ResponseBuilder(requestArgs, actualUrl, httpResponse.getStatusLine().getStatusCode(), 
			httpResponse.getStatusLine().getReasonPhrase());

		Map<String, List<String>> responseHeaders = mapHeaders(httpResponse.getAllHeaders());	
		setCookies(actualUrl, responseHeaders);
		builder.setHeaders(responseHeaders);
		
		HttpEntity responseBody = httpResponse.getEntity();
		if(responseBody != null) {
				builder.setResponseBody(responseBody.getContent());
		}

		return builder.getResponse();
	}
	
	/**
	 * Groups repeated header names into one list in arrival order; grouping is by exact name, so
	 * "Set-Cookie" and "set-cookie" become separate keys.
	 */
	private Map<String, List<String>> mapHeaders(Header[] headers) {
		//Map the apache's Header array to a normal java map of headers with values
		Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
		for(Header header:headers) {
			String headerName = header.getName();
			if(responseHeaders.containsKey(headerName)) {
				responseHeaders.get(headerName).add(header.getValue());
			} else {
				ArrayList<String> values = new ArrayList<String>();
				values.add(header.getValue());
				responseHeaders.put(headerName, values);
			}
		}
		
		return responseHeaders;
	}
	
	/**
	 * PROPFIND and DELETE use the local entity-enclosing classes; any other method is built by
	 * reflection from the Apache class name.
	 */
	private HttpUriRequest createRequest(String method, URL url, byte[] body) throws Exception {
		//Create a httpUriRequest with the correct method (other methods are instantiated by their apache class name) and add the body.
		URI uri = url.toURI();
		HttpUriRequest httpRequest;

		if(method.equalsIgnoreCase(HttpPropfind.METHOD_NAME)) {
			httpRequest = new HttpPropfind(uri);
		} else {
			// The method is title-cased into HttpGet's class name, e.g. "post" or "POST" becomes
			// org.apache.http.client.methods.HttpPost; an empty method string makes substring
			// throw.
			String className = HttpGet.class.getName().replace("Get", method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase());
			if(method.equalsIgnoreCase(HttpDeleteWithBody.METHOD_NAME)) {
				httpRequest = new HttpDeleteWithBody(uri);
			} else {
				httpRequest = (HttpUriRequest) Utils.createClassForName(className, new Object[] { uri });
			}
		}

		// A body is attached only to entity-enclosing requests, so a body given with GET or HEAD
		// is dropped.
		if(body != null && httpRequest instanceof HttpEntityEnclosingRequestBase) {
			 ((HttpEntityEnclosingRequestBase)httpRequest).setEntity(new ByteArrayEntity(body));
		}

		return httpRequest;
	}

	/**
	 * DELETE on an entity-enclosing base so a request body can be sent with it, which Apache's
	 * HttpDelete cannot carry.
	 */
	public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		public static final String METHOD_NAME = "DELETE";

		public String getMethod() {
				return METHOD_NAME;
		}

		public HttpDeleteWithBody(final String uri) {
				super();
				setURI(URI.create(uri));
		}

		public HttpDeleteWithBody(final URI uri) {
				super();
				setURI(uri);
		}

		public HttpDeleteWithBody() {
			super();
		}

	}

	/**
	 * WebDAV PROPFIND request with an entity for the query body; Depth defaults to 1, the resource
	 * and its direct children.
	 */
	public class HttpPropfind extends HttpEntityEnclosingRequestBase {
		public static final String METHOD_NAME = "PROPFIND";

		public HttpPropfind(final String uri) {
				this(URI.create(uri));
		}

		public HttpPropfind(final URI uri) {
				super();
				setDepth("1");
				setURI(uri);
		}

		public String getMethod() {
				return METHOD_NAME;
		}

		public void setDepth(final String depth) {
				setHeader("Depth", depth);
		}
	}

	
	/**
	 * Keeps every location of a request in order, starting with the requested URL; when
	 * shouldRedirect is false no redirect is followed and the list stays at that one entry.
	 */
	public class CustomRedirectHandler extends DefaultRedirectHandler {
		private boolean shouldRedirect;
		private ArrayList<URI> locations;
		
		public CustomRedirectHandler(boolean shouldRedirect, URL firstUrl) throws URISyntaxException {
			super();
			this.locations = new ArrayList<URI>();
			this.shouldRedirect = shouldRedirect;
			this.locations.add(firstUrl.toURI());
		}
		
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			if(this.shouldRedirect) {
				return super.isRedirectRequested(response, context);
			} else {
				return false;
			}
		}
		
		public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
			// Apache header lookup ignores case, so "Location" is found too.
			Header locationHeader = response.getFirstHeader("location");
			if (locationHeader == null) {
				throw new ProtocolException("Received redirect response " + response.getStatusLine() + " but no location header");
			} else {
				// Spaces are encoded before the base class parses the value as a URI, e.g. "/a
				// b.docx" becomes "/a%20b.docx"; the header is rewritten because the base class
				// reads the location from the response.
				String location = locationHeader.getValue().replace(" ", "%20");
				response.setHeader("Location", location);
				
				// The base class resolves a relative location against the current request target,
				// so the stored entry is absolute.
				URI absoluteLocation = super.getLocationURI(response, context);
				this.locations.add(absoluteLocation);
				return absoluteLocation;
			}
		}
		
		public URL getLastLocation() throws MalformedURLException {
			// The list is never empty, since the constructor adds the requested URL first.
			return this.locations.get(this.locations.size() - 1).toURL();
		}
	}

}
