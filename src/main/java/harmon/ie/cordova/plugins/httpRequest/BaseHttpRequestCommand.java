/*
 * Shared entry for HTTP request actions. Send parses the request JSON into RequestArgs, applies
 * proxy settings if the request carries them, syncs the WebView cookie store and drops expired
 * cookies, then delegates to the subclass's sendRequest. setCookies lets subclasses write response
 * Set-Cookie values back into the same WebView cookie store, so cookies are shared between these
 * requests and the WebView.
 */
package harmon.ie.cordova.plugins.httpRequest;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.HttpUtils;
import harmon.ie.core.proxy.GlobalProxyFactory;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseHttpRequestCommand extends BaseCommand {

	
	public void onActionClearURLCache(String callbackId, JSONObject args) throws Exception {
		// optString without a default gives an empty string when url is missing.
		String url = args.optString("url");
		// remove all cookies stored for the url
		HttpUtils.deleteAllCookiesForUrl(url, this.cordova.getActivity());
	}
	
	
	public void onActionAbort(String callbackId, JSONObject args) throws Exception {
	}
	
	public JSONObject onActionSend(String callbackId, JSONObject args) throws Exception  {
		JSONObject requestArgsJSON = args.getJSONObject("requestArgs");
		RequestArgs requestArgs = new RequestArgs(requestArgsJSON, this.cordova.getActivity().getFilesDir());
		
		
		
		JSONObject proxyJson = requestArgsJSON.optJSONObject("proxy");
		
		if(proxyJson != null) {
			// Proxy settings are applied only when the request includes a proxy object; otherwise
			// no proxy call is made here.
			GlobalProxyFactory.setProxySettings(proxyJson.optString("type"), proxyJson.optString("username"), proxyJson.optString("password"), proxyJson.optString("host"), proxyJson.optString("port"));
		}
		
		// Cookies are synced before sendRequest reads them for the outgoing Cookie header.
		CookieSyncManager.createInstance(this.cordova.getActivity()).sync();
		CookieManager.getInstance().removeExpiredCookie();

		return sendRequest(requestArgs);
	}
	
	protected abstract JSONObject sendRequest(RequestArgs requestArgs) throws Exception;
	
	protected void setCookies(URL actualUrl, Map<String, List<String>> responseHeaders) {
		// header names are case-insensitive
		for(Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			if("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for(String cookie:header.getValue()) {
					// Cookies are stored under the final URL after redirects, so they belong to
					// the host that actually set them.
					CookieManager.getInstance().setCookie(actualUrl.toString(), cookie);
				}
			}
		}
	}
}
