/*
 * Gives the web layer file operations on local paths, each a thin wrapper that reads its path from
 * the JSON arguments, calls a Utils helper and answers with a PluginResult. A helper failure,
 * shown as a null string or false, becomes ERROR status, while the size and existence checks
 * return OK.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.Utils;

import org.apache.cordova.api.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCommand extends BaseCommand {
    public PluginResult onActionGetTotalSize(String callbackId, JSONObject args) throws JSONException {
        final String path = args.getString("folder");
        final JSONObject resultJson = new JSONObject();

        // The size is computed for the path given in "folder" and sent back as "totalSize".
        long dirSize = Utils.dirSize(path);

        resultJson.put("totalSize", dirSize);
        return new PluginResult(PluginResult.Status.OK, resultJson);
    }

    public PluginResult onActionCopyFile(String callbackId, JSONObject args) throws JSONException {
        final String fromPath = args.getString("localFilePath");
        final String toDir = args.getString("copyToDir");

        final String destinationPath = Utils.copyFile(fromPath, toDir);

        final JSONObject resultJson = new JSONObject();
        PluginResult.Status status = destinationPath != null ?
                PluginResult.Status.OK : PluginResult.Status.ERROR;
        // When the copy fails destinationPath is null, and putting null removes the key, so the
        // ERROR result carries an empty object.
        resultJson.put("localFilePath", destinationPath);
        return new PluginResult(status, resultJson);
    }

    public PluginResult onActionIsExists(String callbackId, JSONObject args) throws JSONException {
        final String filePath = args.getString("localFilePath");

        final JSONObject resultJson = new JSONObject();
        final boolean result = Utils.isExists(filePath);
        resultJson.put("isExists", result);
        return new PluginResult(PluginResult.Status.OK, resultJson);
    }

    public PluginResult onActionReadFile(String callbackId, JSONObject args) throws JSONException {
        final String filePath = args.getString("localFilePath");

        final JSONObject resultJson = new JSONObject();
        final String data = Utils.readFile(filePath);
        resultJson.put("data", data);
        // Same pattern as the copy: a null read leaves "data" absent and sets ERROR.
        PluginResult.Status status = data != null ? PluginResult.Status.OK : PluginResult.Status.ERROR;
        return new PluginResult(status, resultJson);
    }

    public PluginResult onActionRemoveFile(String callbackId, JSONObject args) throws JSONException {
        final String filePath = args.getString("localFilePath");

        final JSONObject resultJson = new JSONObject();
        final boolean result = Utils.removeFile(filePath);
        // Remove and write return an empty JSON object, so only the status tells the caller
        // whether the operation worked.
        PluginResult.Status status = result ? PluginResult.Status.OK : PluginResult.Status.ERROR;
        return new PluginResult(status, resultJson);
    }

    public PluginResult onActionWriteFile(String callbackId, JSONObject args) throws JSONException {
        final String filePath = args.getString("localFilePath");
        final String data = args.getString("data");

        final JSONObject resultJson = new JSONObject();
        final boolean result = Utils.writeFile(filePath, data);
        PluginResult.Status status = result ? PluginResult.Status.OK : PluginResult.Status.ERROR;
        return new PluginResult(status, resultJson);
    }
}
