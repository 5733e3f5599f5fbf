/*
 * Keeps a paged file cache for the JavaScript side: each cache key is a directory under the app's
 * files/cache, and each page is a file named by its page number. initialize deletes and recreates
 * the whole cache, so nothing survives a plugin restart. init reports how many pages a key already
 * holds after an optional reset or expiry, writePage must begin a new key at page 1, and readPage
 * returns a stored page's text.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChildrenIteratorCacheStorageCommand extends BaseCommand {

  private File cacheDir = null;

  @Override
  protected Logger getLog() {
    return NETWORK_LOG;
  }

  private static final Logger NETWORK_LOG = LoggerFactory.getLogger("network");

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    cacheDir = new File(cordova.getActivity().getFilesDir(), "cache");
    try {
      // A failed delete is only printed; mkdirs still runs on whatever is left.
      IOUtils.deleteRecurse(cacheDir);
    } catch (IOException e) {
      e.printStackTrace();
    }
    cacheDir.mkdirs();
  }

  public String onActionReadPage(String callbackId, JSONObject args) throws Exception {
    File dir = getKeyDir(args);
    int pageIndex = args.getInt("page");
    // Page files are named by the plain decimal index, so page 3 is the file "3".
    File file = new File(dir, "" + pageIndex);
    return IOUtils.readAsString(file);
  }

  public void onActionWritePage(String callbackId, JSONObject args) throws Exception {
    File dir = getKeyDir(args);
    int pageIndex = args.getInt("page");
    // Only page 1 may create a missing key directory, so writing page 2 to a new key throws.
    if (!dir.exists()) {
      if (pageIndex != 1)
        throw new Exception("chache dir " + dir.getAbsolutePath() + " missing and index is " + pageIndex);
      dir.mkdirs();
    }
    String data = args.getString("data");
    IOUtils.writeAsString(data, new FileOutputStream(new File(dir, "" + pageIndex)), true);

  }

  public JSONObject onActionInit(String callbackId, JSONObject args) throws Exception {
    File keyDir = getKeyDir(args);
    File[] files = null;
    if (keyDir.exists()) {
      files = keyDir.listFiles();
      // lastModified is in milliseconds since the epoch, so the argument must use that unit to
      // compare correctly; the default of -1 never expires a directory.
      long expirationDate = args.optLong("expirationUnixEpocTime", -1);
      boolean reset = args.optBoolean("reset", false);
      if (reset || keyDir.lastModified() < expirationDate) {
        IOUtils.deleteRecurse(keyDir);
        files = null;
      }
    }
    JSONObject result = new JSONObject();    
    // totalPageCount is the number of files in the key directory. Example: after pages 1 to 3 are
    // written it is 3, and after a reset or expiry it is 0.
    result.put("totalPageCount", files != null ? files.length : 0);
    return result;
  }

  /**
   * The key is used as is, as a child path of the cache directory.
   */
  private File getKeyDir(JSONObject args) throws JSONException {
    return new File(cacheDir, args.getString("key"));
  }

}
