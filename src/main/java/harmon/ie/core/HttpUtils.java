package harmon.ie.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for clearing WebView cookies and checking whether text parses as a URL.
 */
public class HttpUtils {

	/**
	 * Removes all the cookies that set using the specified url and all the url
	 * that the domain of the specified url has
	 * 
	 * @param url
	 */
	public static void deleteAllCookiesForUrl(String url, Context context) throws MalformedURLException {

		// In order to delete we need a sync session
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
		// Pending cookie state is synced once before the session starts, and again after it stops.
		cookieSyncMngr.sync();
		cookieSyncMngr.startSync();

		CookieManager cookieManager = CookieManager.getInstance();

		// This clears every saved WebView username and password, not only those for this url.
		WebViewDatabase.getInstance(context).clearUsernamePassword();

		// Build a list of all the domains that the specified url has
		ArrayList<String> domains = new ArrayList<String>();
		Uri uri = Uri.parse(url);
		// Without a scheme the host is not read and the domain list stays empty, so only the
		// cookies of the url itself are visited.
		if (uri.getScheme() != null) {
			final String host = uri.getHost();
			final String[] parts = host.split("\\.");

			// build a list of domains :
			// E.G:
			// parts = {"www","soundcloud","com"}
			// -> domains = {"com", ".com", "soundcloud.com", ".soundcloud.com",
			// "www.soundcloud.com", ".www.soundcloud.com"}
			String partialUrl = "";
			// Domains are added from the top level down, each bare and then with a leading dot.
			for (int index = parts.length - 1; index >= 0; --index) {
				partialUrl = parts[index] + partialUrl;
				domains.add(partialUrl);

				partialUrl = "." + partialUrl;
				domains.add(partialUrl);
			}
		}

		// Delete the cookies for the url itself
		String cookies = cookieManager.getCookie(url);
		if (cookies != null) {
			// Loop every cookie and add it to the remove list
			for (String cookie : cookies.split("; ")) {
				// The name is the text before the first '='. A cookie with no '=' is used whole as
				// its name.
				String cookieName = cookie.split("=")[0];

				// Delete for every domain, so if the url was something like
				// www.reddit.com the list will be : {com, .com, reddit.com,
				// .reddit.com, www.reddit.com, .www.reddit.com} and we try to delete the cookie for all of them
				for (String domain : domains) {
					// getCookie returns only name=value pairs, so the Domain a cookie was set with
					// is unknown. Every candidate domain is tried with an empty value and an
					// expiry.
					cookieManager.setCookie(url, String.format("%s=; Domain=%s; Expires=%s;", cookieName, domain, getDateInASec()));
				}
			}
		}

		// Now we need to explicitly delete the cookies for each domain
		for (String domain : domains) {
			cookies = cookieManager.getCookie(domain);
			if (cookies != null) {
				for (String cookie : cookies.split("; ")) {
					String cookieName = cookie.split("=")[0];
					// No Domain attribute here, so this matches cookies stored under the bare
					// domain key.
					cookieManager.setCookie(domain, String.format("%s=; Expires=%s;", cookieName, getDateInASec()));
				}
			}
		}

		cookieSyncMngr.stopSync();
		cookieSyncMngr.sync();
	}

	@SuppressLint("SimpleDateFormat")
	private static String getDateInASec() {
		Date expdate = new Date();
		// The expiry is one second after the current time, written in UTC.
		expdate.setTime(expdate.getTime() + 1000L);

		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		return df.format(expdate);
	}

	public static void deleteAllCookiesForUrl(Uri uri, Context context) throws MalformedURLException {
		deleteAllCookiesForUrl(uri.toString(), context);
	}

	public static boolean isUrl(final String url) {
		if (url == null) {
			return false;
		} else {
			try {
				URI urlInstance = URI.create(url);
				return urlInstance.getScheme() != null;
			} catch (Exception e) {
				return false;
			}
		}
	}
}
