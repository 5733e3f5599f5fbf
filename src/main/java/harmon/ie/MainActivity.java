/*
 * Hosts the Cordova web app. onCreate sets up the splash screen, fullscreen mode, locked
 * orientation and logging, then loads start.html on the first launch of each app version and
 * index.html otherwise, or a jshybugger debug URL when that mode is on in the licensing
 * configuration. Static flags set through setAppInited and setAppCanShow gate two steps: removing
 * the splash screen, and passing file paths or URLs from intents into the page as JavaScript
 * calls. Extras are read through getFileToOpen and getUrlToOpen, which remove them from the intent
 * so each one is delivered only once.
 */
package harmon.ie;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.appsflyer.AppsFlyerLib;

import harmon.ie.cordova.HarmonieChromeClient;
import harmon.ie.cordova.HarmonieWebViewClient;
import harmon.ie.core.IOUtils;
import harmon.ie.core.Utils;
import harmon.ie.ent.R;

import java.io.InputStream;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.jshybugger.DebugServiceClient;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends CordovaActivity
{
	private static final Logger LOG = LoggerFactory.getLogger("native");

	public static final String URL_TO_OPEN = "URL_TO_OPEN";

	public static final String FILE_TO_OPEN = "FILE_TO_OPEN";

	public static final String FILE_OPENED = "FILE_OPENED";

	private static final String HARMONIE_SET_file_to_upload_S = "Harmonie.app.setFileToUpload(\"%s\");";

	private static final String HARMONIE_SET_url_to_browse_S = "Harmonie.app.setURLToBrowse(\"%s\");";

	public static final int LOADING_IDF = R.raw.loading;

	/**
	 * These flags are static, so they are shared by every instance of the activity and are not
	 * reset when a new instance is created.
	 */
	private static Boolean app_can_show = false;

	private static Boolean app_inited = false;

	/**
	 * Counts page-load errors for this activity instance, which limits how many times
	 * onReceivedError reloads index.html.
	 */
	private int retryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppsFlyerLib.setAppsFlyerKey(getString(R.string.apps_flyer_key));

		setRequestedOrientation(Utils.getScreenOrientation(this));

		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

		super.setIntegerProperty("splashscreen", R.drawable.splashscreen);

		super.setBooleanProperty("setFullscreen", true);

		// fixJellyBeanIssues is marked @TargetApi(JELLY_BEAN).
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			fixJellyBeanIssues();
		}

		logSystemInfoFormated();

		if (isJshybugger())
		{
			super.loadUrl(DebugServiceClient.getDebugUrl("file:///android_asset/www/index.html"));
		}
		else if (getFirstLaunch())
		{
			// 30000 is passed as the time argument to Cordova's loadUrl. The later reload in
			// onReceivedError uses the variant without it.
			super.loadUrl("file:///android_asset/www/start.html", 30000);
		}
		else
		{
			super.loadUrl("file:///android_asset/www/index.html", 30000);
		}

	}

	private boolean getFirstLaunch()
	{
		try
		{
			SharedPreferences sharedPreferences = getSharedPreferences("first_launch", Context.MODE_PRIVATE);
			String current_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String cached_version = sharedPreferences.getString("version", "");
			// On a fresh install the stored version is the default "", so this comparison fails
			// and the method returns true after storing the current versionName. The next launch
			// of the same version returns false. Any exception, for example a failed package
			// lookup, also counts as a first launch.
			if (cached_version.equals(current_version))
			{
				return false;
			}
			else
			{
				sharedPreferences.edit().putString("version", current_version).commit();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient webChromeClient)
	{
		// The clients passed in are ignored and replaced by the Harmonie subclasses before
		// Cordova's own init runs.
		super.init(webView, new HarmonieWebViewClient(this), new HarmonieChromeClient(this));

		if (isJshybugger())
		{
			DebugServiceClient.attachWebView(webView, this);
		}

	}

	public static void setAppInited()
	{
		app_inited = true;
	}

	public static void setAppCanShow()
	{
		app_can_show = true;
	}

	@Override
	public void removeSplashScreen()
	{
		// The splash is removed only once setAppCanShow has been called and the dialog is still
		// showing. A call before that does nothing.
		if (app_can_show && this.splashDialog != null && this.splashDialog.isShowing())
		{
			final MainActivity ourActivity = this;
			final Runnable runnable = new Runnable()
			{
				public void run()
				{
					AnimationListener anim_listener = new AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							ourActivity.splashDialog.dismiss();
							ourActivity.splashDialog = null;
						}
					};

					// The splash view fades from fully opaque to transparent over 750 ms. When the
					// fade ends, the listener dismisses the dialog and clears splashDialog.
					AlphaAnimation splash_dismiss_animation = new AlphaAnimation(1f, 0f);
					splash_dismiss_animation.setAnimationListener(anim_listener);
					splash_dismiss_animation.setDuration(750);

					View view = ((ViewGroup) ourActivity.splashDialog.getWindow().getDecorView().getRootView()).getChildAt(0);

					view.setBackgroundColor(Color.TRANSPARENT);
					view.setBackgroundResource(android.R.color.transparent);

					Window window = getActivity().getWindow();
					// Leaving fullscreen and making the window background transparent lets the web
					// view show through as the splash fades.
					window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					root.requestLayout();
					view.startAnimation(splash_dismiss_animation);
					// onCreate locked the orientation through Utils.getScreenOrientation. Once the
					// splash is gone, it becomes sensor-driven if landscape is allowed, and stays
					// portrait otherwise.
					if (Utils.isLandscapeAllowed(ourActivity))
					{
						MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					else
					{
						MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

				}
			};

			this.runOnUiThread(runnable);

		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Intents that arrive before setAppInited are not forwarded to the page here.
		if (app_inited)
			setFileOrUrl(this, intent);

	}

	public static void setFileOrUrl(CordovaActivity activity, Intent intent)
	{
		String file_to_upload = getFileToOpen(intent);
		if (file_to_upload != null)
		{
			String js_to_send = String.format(HARMONIE_SET_file_to_upload_S, escapeJsString(file_to_upload));
			LOG.debug("sending javascript " + js_to_send);
			activity.sendJavascript(js_to_send);
		}

		String url_to_open = getUrlToOpen(intent);
		if (url_to_open != null)
		{
			String js_to_send = String.format(HARMONIE_SET_url_to_browse_S, escapeJsString(url_to_open));
			LOG.debug("sending javascript " + js_to_send);
			activity.sendJavascript(js_to_send);
		}
	}

	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String escapeJsString(String value)
	{
		// Backslashes must be escaped first. For a"b the result is a\"b, but escaping the quote
		// first and then doubling backslashes would produce a\\"b, which ends the JavaScript
		// string early. Newlines and carriage returns become \n and \r, because a raw line break
		// is not allowed inside a string literal.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	public static String getUrlToOpen(Intent intent)
	{
		String urlToOpen = intent.getStringExtra(URL_TO_OPEN);
		// The extra is removed after it is read, so a second call on the same intent returns null.
		intent.removeExtra(URL_TO_OPEN);
		return urlToOpen;
	}

	public static String getFileToOpen(Intent intent)
	{
		String fileToOpen = intent.getStringExtra(FILE_TO_OPEN);
		// The value moves from FILE_TO_OPEN to FILE_OPENED. A later getFileToOpen returns null,
		// while getOpenedFile still returns the path. FILE_OPENED is written even when the value
		// is null.
		intent.putExtra(FILE_OPENED, fileToOpen);
		intent.removeExtra(FILE_TO_OPEN);
		return fileToOpen;
	}

	public static String getOpenedFile(Intent intent)
	{
		return intent.getStringExtra(FILE_OPENED);
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	protected void fixJellyBeanIssues()
	{
		try
		{
			// Turns off universal access from file URLs for the web view. If appView or its
			// settings are null, the NullPointerException is printed and startup continues.
			appView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		catch (java.lang.NullPointerException ee)
		{
			System.out.println(ee.toString());
		}
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl)
	{
		// The first three errors each reload index.html. Because the counter is never decremented,
		// the fourth and every later error loads fail.html.
		if (retryCount < 3)
		{
			retryCount++;
			super.loadUrl("file:///android_asset/www/index.html");
		}
		else
		{
			super.loadUrl("file:///android_asset/www/fail.html");
		}
	}

	private void logSystemInfoFormated()
	{
		try
		{
			PackageInfo pInfo = this.getContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String buildBrand = android.os.Build.BRAND;
			String buildManufacturer = android.os.Build.MANUFACTURER;
			String buildModel = android.os.Build.MODEL;
			String buildDevice = android.os.Build.DEVICE;
			String buildDisplay = android.os.Build.DISPLAY;
			String buildProduct = android.os.Build.PRODUCT;

			int sdkVersion = android.os.Build.VERSION.SDK_INT;

			String systemInfo = String.format(
					"harmon.ie version: %s, android sdk %d, Build.BRAND %s, Build.MANUFACTURER %s, Build.MODEL %s, Build.MANUFACTURER %s, Build.DEVICE %s, Build.DISPLAY %s, Build.PRODUCT %s",
					pInfo.versionName, sdkVersion, buildBrand, buildManufacturer, buildModel, buildManufacturer, buildDevice, buildDisplay, buildProduct);

			Logger logger = LoggerFactory.getLogger("harmonieinfo");
			logger.info(systemInfo);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private boolean isJshybugger()
	{
		return isModeEnabled("jshybuggerMode");
	}

	private boolean isModeEnabled(String modeName)
	{
		// The raw configuration is read and parsed again on every call. A missing key, a
		// non-boolean value or a read failure makes getBoolean throw, and the mode is then
		// reported as off.
		InputStream is = getResources().openRawResource(R.raw.licensing_configuration);
		try
		{
			String config = IOUtils.readAsString(is);
			JSONObject json = new JSONObject(config);
			return json.getBoolean(modeName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LoggerFactory.getLogger("native").error("failed reading unit test flag from licensing_configuration file");
		}
		return false;
	}

}
