// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): only what this app calls.
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();

    /** A message posted through CordovaWebView.postMessage, such as ("splashscreen", "hide"). */
    Object onMessage(String id, Object data);
}
