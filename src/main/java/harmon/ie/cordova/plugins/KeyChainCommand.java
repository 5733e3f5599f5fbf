/*
 * Stores, removes and restores passwords in the account manager for lists of url/user items sent
 * by the web layer. Each item is keyed by user + ":" + url, so the same pair must reach all three
 * actions to address the same entry.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.accountManager.HarmonieAccountManager;
import harmon.ie.cordova.BaseCommand;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyChainCommand extends BaseCommand {
    public void onActionStore(String callbackId, JSONObject args) throws Exception {
        final JSONArray items = args.optJSONArray("items");

        for(int i=0; i<items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            final String url = item.optString("url", "");
            final String user = item.optString("user", "");
            final String password = item.optString("password", "");

            // Missing fields default to empty strings; for example user "u1" with url "site" is
            // stored under "u1:site", and an item with neither field becomes ":".
            HarmonieAccountManager.store(user + ":" + url, password);
        }
    }

    public void onActionRemove(String callbackId, JSONObject args) throws Exception {
        final JSONArray items = args.optJSONArray("items");

        for(int i=0; i<items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            final String url = item.optString("url", "");
            final String user = item.optString("user", "");

            HarmonieAccountManager.remove(user + ":" + url);
        }
    }

    public JSONArray onActionRestore(String callbackId, JSONObject args) throws Exception {
        final JSONArray items = args.optJSONArray("items");
        final JSONArray response = new JSONArray();

        // One result per input item, in the same order, so the caller can match them by index.
        for(int i=0; i<items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            final JSONObject restoredItem = new JSONObject();

            final String url = item.optString("url", "");
            final String user = item.optString("user", "");

            String passwordStr = HarmonieAccountManager.restore(user + ":" + url);
            // A missing entry gives success false and an empty password rather than null.
            restoredItem.put("success", passwordStr != null);
            if(passwordStr == null) passwordStr = "";
            restoredItem.put("password", passwordStr);

            response.put(restoredItem);
        }

        return response;
    }
}
