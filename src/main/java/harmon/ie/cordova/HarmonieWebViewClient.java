/*
 * Customizes how the Cordova WebView loads pages: tel: links open the phone dialer, and http
 * requests to hosts with registered credentials are fetched natively with those credentials
 * instead of by the WebView. addCredential fills a static map keyed by host that every instance
 * shares; shouldInterceptRequest matches each request's host against those keys, subdomains
 * included, and returns the fetched body as a WebResourceResponse. SSL errors are only logged and
 * then passed to Cordova's default handling.
 */
package harmon.ie.cordova;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import harmon.ie.HarmonieApplication;
import harmon.ie.core.httpCredentials.HttpCredentials;
import harmon.ie.core.proxy.ProxyUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HarmonieWebViewClient extends CordovaWebViewClient {

  private static final Logger LOG = LoggerFactory.getLogger("network");
  /**
   * Host name to (username, password). Being static, it is shared by every client instance and
   * lasts for the process; a later addCredential for the same host replaces the earlier pair.
   */
  private static HashMap<String,Pair<String,String>> credentialMap = new HashMap<String,Pair<String,String>>();
  
  public HarmonieWebViewClient(CordovaActivity ctx) {
    super(ctx);
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    LOG.debug("ssl error: " + error);
    super.onReceivedSslError(view, handler, error);
  }
  
  public static void addCredential(String url,String username,String password){
  	try{
  		// Only the host is kept, so the url's scheme, port and path do not matter; a malformed url
  		// makes URL throw, and that is only logged.
  		String host = hostFromUrl(url);
  		credentialMap.put(host, new Pair<String, String>(username, password));
  		LOG.debug("added credential "+host+" for username: "+username);
  	}catch (Exception e) {
			LOG.warn("wasn't able to add credential for url: "+url);
		}
  }

  private static String hostFromUrl(String url) throws Exception {
    return new URL(url).getHost();
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
  	LOG.debug("shouldOverrideUrlLoading "+url);
  	try {
  		if (url.startsWith("tel:")){
  			// Spaces are removed so that "tel:555 1234" parses as "tel:5551234".
  			url=url.replaceAll(" ", "");
  			LOG.debug("parsing "+url);
  			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
  			// NEW_TASK is needed because the dialer is started from the application context, not
  			// from an Activity.
  			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  			HarmonieApplication.getContext().startActivity(intent); 
  			return true;
  		}
		} catch (Exception e) {
			LOG.error("couldn't open "+url, e);
		}
  	// Any other url, or a tel: url whose dialer launch threw, falls through to Cordova's default
  	// handling.
  	return super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    // Only urls starting with "http", which includes https, are candidates for a credentialed
    // fetch.
    if (url.startsWith("http")) {
      try {
        String host = new URL(url).getHost();
        // Example: key "example.com" matches hosts "example.com" and "mail.example.com" but not
        // "badexample.com", because the suffix check needs a leading dot. The first matching key
        // in HashMap iteration order is used.
        for (String credUrl : credentialMap.keySet())
          if (host.equals(credUrl) || host.endsWith("." + credUrl)) {
            Pair<String, String> cred = credentialMap.get(credUrl);
            String username = cred.first;
            String password = cred.second;
            LOG.debug("loading " + url + " with credentials.");
            return getWithNTLM(url, username, password);
          }
      } catch (Exception e) {
        LOG.error("url recieved couldn't be loaded with credentials: " + url);
      }
      LOG.debug("loading " + url + " without credentials");
    }
    return super.shouldInterceptRequest(view, url);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private WebResourceResponse getWithNTLM(String url, String username, String password) throws Exception {
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpGet httpget = new HttpGet(url);
    HttpCredentials.setCredentials(httpClient, username, password);
    ProxyUtils.setDefaultHttpClientProxy(httpClient);
    HttpResponse response = httpClient.execute(httpget);
    HttpEntity entity = response.getEntity();
    // A response without a body throws, which the caller treats as a failed credentialed load.
    if (null == entity)
      throw new Exception("no resourse recieved");
    InputStream instream = entity.getContent();   
    return new WebResourceResponse(EntityUtils.getContentMimeType(entity), EntityUtils.getContentCharSet(entity), instream);
  }

}
