// Stand-in for the jsHybugger debugger (not rebuilt): gives the debugger's URL form and attaches nothing.
package org.jshybugger;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class DebugServiceClient {

    public static String getDebugUrl(String url) {
        return "content://jsHybugger.org/" + url;
    }

    public static void attachWebView(WebView webView, Context context) {
        Log.i("jsHybugger", "no debugger in this build");
    }
}
