/*
 * Reads the bundled license file from the app's assets and returns its expiration date to the web
 * layer as {"expirationDate": ...}.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.LicenseFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LicenseCommand extends BaseCommand {
    /**
     * The T and Z are fixed literals in the output, and Locale.US keeps the digits Western.
     */
    private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    public JSONObject onActionCheckLicense(String callbackId, JSONObject args) throws Exception {
        final LicenseFile licenseFile = new LicenseFile(cordova.getActivity().getAssets().open("HarmonieEnterpriseEdition.lic"));
        final Date expirationDate = licenseFile.getExpirationDate();
        final JSONObject resultJson = new JSONObject();
        resultJson.put("expirationDate", DateFormat.format(expirationDate));

        return resultJson;
    }
}
