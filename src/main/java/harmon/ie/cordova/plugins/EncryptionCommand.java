/*
 * Passes symmetric encryption and decryption through to Crypto for the web layer: both actions
 * read "text" and "key" and return Crypto's string result, passing the key first.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.Crypto;

import org.json.JSONObject;

public class EncryptionCommand extends BaseCommand {
    public String onActionSymmetricEncrypt(String callbackId, JSONObject args) throws Exception {
        final String clearText = args.getString("text");
        final String key = args.getString("key");

        return Crypto.encrypt(key, clearText);
    }

    public String onActionSymmetricDecrypt(String callbackId, JSONObject args) throws Exception {
        final String encryptedText = args.getString("text");
        final String key = args.getString("key");

        return Crypto.decrypt(key, encryptedText);
    }
}
