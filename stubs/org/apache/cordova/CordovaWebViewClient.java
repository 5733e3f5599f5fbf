// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): only what this app calls.
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient {

    protected final CordovaInterface cordova;

    public CordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    /** Hands the page's load error to the activity. */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        ((CordovaActivity) cordova.getActivity()).onReceivedError(errorCode, description, failingUrl);
    }
}
