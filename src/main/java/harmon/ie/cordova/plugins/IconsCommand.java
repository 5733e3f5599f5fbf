/*
 * Answers badge requests with true without using the arguments.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;

import org.json.JSONObject;

public class IconsCommand extends BaseCommand {
    public Object onActionSetBadge(String callbackId, JSONObject args) throws Exception {
        return true;
    }
}
