// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): the plugin manager that
// joins the page's cordova.exec to the plugins registered in res/xml/config.xml.
package org.apache.cordova;

import android.content.res.XmlResourceParser;

import java.util.HashMap;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * Maps each config.xml service name to a class name and creates each plugin on its first use. For
 * an unknown service, Cordova returns CLASS_NOT_FOUND_EXCEPTION, and for an unparsable argument
 * string it returns JSON_EXCEPTION. This stub returns ERROR for both cases and for any other
 * exception.
 */
public class PluginManager {

    private final HashMap<String, String> classNames = new HashMap<String, String>();
    private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
    private final CordovaInterface cordova;
    private final CordovaWebView webView;

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
        loadPlugins();
    }

    /** Reads each <plugin name="Service" value="class"/> of res/xml/config.xml. */
    private void loadPlugins() {
        int id = cordova.getActivity().getResources().getIdentifier("config", "xml", cordova.getActivity().getPackageName());
        if (id == 0) {
            return;
        }
        try {
            XmlResourceParser xml = cordova.getActivity().getResources().getXml(id);
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
                    classNames.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read res/xml/config.xml", e);
        }
    }

    /** Creates and initializes the service's plugin on its first use; null for an unknown service. */
    public synchronized Plugin getPlugin(String service) throws Exception {
        Plugin plugin = plugins.get(service);
        if (plugin == null && classNames.containsKey(service)) {
            plugin = (Plugin) Class.forName(classNames.get(service)).newInstance();
            plugin.initialize(cordova, webView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    public PluginResult exec(String service, String action, String callbackId, String args) {
        try {
            Plugin plugin = getPlugin(service);
            if (plugin == null) {
                return new PluginResult(PluginResult.Status.ERROR, "Unknown service " + service);
            }
            return plugin.execute(action, new JSONArray(args), callbackId);
        } catch (Exception e) {
            return new PluginResult(PluginResult.Status.ERROR, String.valueOf(e.getMessage()));
        }
    }
}
