// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): only what this app calls,
// and the JavaScript bridge that the page's cordova.js calls.
package org.apache.cordova;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginResult;

public class CordovaWebView extends WebView {

    private final CordovaInterface cordova;

    private final PluginManager pluginManager;

    public CordovaWebView(Context context) {
        super(context);
        cordova = (CordovaInterface) context;
        pluginManager = new PluginManager(this, cordova);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "_cordovaNative");
    }

    /**
     * The page's cordova.exec. Returns the result's JSON, or null while the result is delayed: it
     * reaches the page later through sendPluginResult.
     */
    @JavascriptInterface
    public String exec(String service, String action, String callbackId, String args) {
        PluginResult result = pluginManager.exec(service, action, callbackId, args);
        return result.getStatus() == PluginResult.Status.NO_RESULT ? null : result.getJSONString();
    }

    public void sendPluginResult(PluginResult result, String callbackId) {
        sendJavascript("cordova.callbackFromNative('" + callbackId + "'," + result.getJSONString() + ");");
    }

    /** Runs the statement in the page, on the UI thread. */
    public void sendJavascript(final String statement) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(statement, null);
            }
        });
    }

    public void postMessage(String id, Object data) {
        cordova.onMessage(id, data);
    }
}
