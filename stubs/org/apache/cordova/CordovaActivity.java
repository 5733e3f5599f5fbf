// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): only what this app calls
// or overrides, plus the root layout, web view and splash screen that join them.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;

public class CordovaActivity extends Activity implements CordovaInterface {

    protected CordovaWebView appView;

    protected LinearLayout root;

    protected Dialog splashDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
    }

    /** Properties are kept as extras of the activity's intent, as Cordova 2.x does. */
    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    public void setBooleanProperty(String name, boolean value) {
        getIntent().putExtra(name, value);
    }

    public void init() {
        init(new CordovaWebView(this), new CordovaWebViewClient(this), new CordovaChromeClient(this));
    }

    public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient webChromeClient) {
        appView = webView;
        appView.setWebViewClient(webViewClient);
        appView.setWebChromeClient(webChromeClient);
        root.addView(appView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(root);
        if (getIntent().getBooleanExtra("setFullscreen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    /** Shows the "splashscreen" drawable while the page loads; removeSplashScreen is called after time ms. */
    public void loadUrl(String url, int time) {
        LinearLayout splash = new LinearLayout(this);
        splash.setBackgroundResource(getIntent().getIntExtra("splashscreen", 0));
        splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        splashDialog.setContentView(splash);
        splashDialog.setCancelable(false);
        splashDialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, time);
        loadUrl(url);
    }

    public void removeSplashScreen() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    /** The web view client's report of a page that failed to load. */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    public void sendJavascript(String statement) {
        appView.sendJavascript(statement);
    }

    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("splashscreen".equals(id) && "hide".equals(data)) {
            removeSplashScreen();
        }
        return null;
    }
}
