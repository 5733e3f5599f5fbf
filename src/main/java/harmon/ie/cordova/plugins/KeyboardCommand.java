/*
 * Opens, closes or toggles the soft keyboard for the Cordova WebView through the system
 * InputMethodManager; none of the actions reads its arguments.
 */
package harmon.ie.cordova.plugins;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import harmon.ie.cordova.BaseCommand;

import org.json.JSONObject;

public class KeyboardCommand extends BaseCommand {
    public void onActionOpenKeyboard(String callbackId, JSONObject args) throws Exception {
        InputMethodManager imm = (InputMethodManager)cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onActionCloseKeyboard(String callbackId, JSONObject args) throws Exception {
        InputMethodManager imm = (InputMethodManager)cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the WebView's window token; flags 0 adds no extra hide conditions.
        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    public void onActionToggleKeyboard(String callbackId, JSONObject args) throws Exception {
        InputMethodManager imm = (InputMethodManager)cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling is not tied to a view; it flips the keyboard's current state.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
