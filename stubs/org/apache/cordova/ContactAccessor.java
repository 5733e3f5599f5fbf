// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): only what this app calls.
package org.apache.cordova;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContactAccessor {

    protected CordovaInterface mApp;

    protected CordovaWebView app;

    /** Contacts matching options' "filter", each holding the fields asked for. */
    public abstract JSONArray search(JSONArray fields, JSONObject options);
}
