/*
 * Offers one trackEvent action that sends the "value" argument to AppsFlyer as a tracking event
 * with an empty event value, replying OK with an empty string.
 */
package harmon.ie.cordova.plugins;

import com.appsflyer.AppsFlyerLib;

import harmon.ie.cordova.BaseCommand;

import org.json.JSONObject;

public class AppsFlyerCommand extends BaseCommand {

	public void onActionTrackEvent(String callbackId, JSONObject args) throws Exception {
		String tracking = args.getString("value");
		AppsFlyerLib.sendTrackingWithEvent(cordova.getActivity(), tracking, "");
	}
}
