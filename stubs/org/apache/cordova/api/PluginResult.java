// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): only what this app calls.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    /** The page's cordova.js treats OK as success, NO_RESULT as nothing yet and the others as failure. */
    public enum Status {
        NO_RESULT, OK, INVALID_ACTION, ERROR
    }

    private final Status status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, status.name());
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.encodedMessage = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.encodedMessage = message.toString();
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.encodedMessage = message.toString();
    }

    public PluginResult(Status status, boolean message) {
        this.status = status;
        this.encodedMessage = Boolean.toString(message);
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    /** The result as the page's cordova.callbackFromNative reads it. */
    public String getJSONString() {
        return "{\"status\":" + status.ordinal() + ",\"message\":" + encodedMessage + ",\"keepCallback\":" + keepCallback + "}";
    }
}
