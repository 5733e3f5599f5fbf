/*
 * Looks up the TXT records of the "domain" argument and returns them as {"targets": [...]}, one
 * string per TXT record. The strings inside a single record are joined with no separator. A failed
 * lookup gives an empty targets array.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DNSLookupCommand extends BaseCommand {

  public JSONObject onActionResolve(String callbackId, JSONObject args) throws Exception {
    JSONArray targets = new JSONArray();
    Lookup lookup = new Lookup(args.getString("domain"), Type.TXT);
    // run returns null when the lookup fails, and the loop guard then treats it as having no
    // records.
    Record[] records = lookup.run();
    String responseMessage = "";
    for (int i = 0; records != null && i < records.length; i++) {
      if (records[i] instanceof TXTRecord) {
        TXTRecord txt = (TXTRecord) records[i];
        Iterator<String> j = txt.getStrings().iterator();
        while(j.hasNext()) {
          responseMessage += j.next();
        }
        targets.put(responseMessage);
        // Reset so one record's strings are not carried into the next record.
        responseMessage = "";
      }
    }
    JSONObject obj = new JSONObject();
    obj.put("targets", targets);
    return obj;
  }
}
