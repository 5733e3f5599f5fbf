/*
 * Reports the device's system proxy host and port to the web layer as a JSON object, and opens the
 * Wi-Fi settings screen.
 */
package harmon.ie.cordova.plugins;

import android.content.Intent;
import android.provider.Settings;
import android.util.Pair;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.proxy.ProxyUtils;

import org.json.JSONObject;

public class SystemProxyCommand extends BaseCommand {

	public JSONObject onActionGetProxySettings(String callbackId,
			JSONObject args) throws Exception {
		JSONObject response = new JSONObject();
		Pair<String, String> proxy = ProxyUtils.getSystemProxySettings();
        // Both values are put as the pair's strings, so port reaches the caller as text.
        response.put("host", proxy.first);
        response.put("port", proxy.second);
		return response;
	}
	
    public void onActionOpenWifiSettings(String callbackId, JSONObject args) throws Exception {
		this.cordova.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
}
