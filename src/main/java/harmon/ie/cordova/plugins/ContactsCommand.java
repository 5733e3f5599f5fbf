/*
 * Handles a search action by passing the "fields" array and an optional "findOptions" object to
 * Cordova's SDK 5 contact accessor and returning the matching contacts as a JSON array.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;

import org.apache.cordova.ContactAccessor;
import org.apache.cordova.ContactAccessorSdk5;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsCommand extends BaseCommand {

  
  public JSONArray onActionSearch(String callbackId, JSONObject args) throws Exception {
    // A new accessor is built for each search, bound to this plugin's web view and Cordova
    // interface.
    ContactAccessor contactAccessor = new ContactAccessorSdk5(this.webView, this.cordova);

    return contactAccessor.search(args.getJSONArray("fields"), args.optJSONObject("findOptions"));
  }

}
