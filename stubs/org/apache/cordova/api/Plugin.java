// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): only what this app calls.
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Plugin {

    public CordovaInterface cordova;

    public CordovaWebView webView;

    /** Called once, when the plugin manager creates the plugin. */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    /** Sends a result to the page for a callback whose first result was delayed. */
    public void success(PluginResult pluginResult, String callbackId) {
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success(JSONObject message, String callbackId) {
        success(new PluginResult(PluginResult.Status.OK, message), callbackId);
    }

    public void error(String message, String callbackId) {
        webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message), callbackId);
    }
}
