// Stand-in for Apache Cordova 2.x (no 2.x release is served by a registry): a contacts search over the
// contacts provider's data rows, giving id, displayName, phoneNumbers and emails.
package org.apache.cordova;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.LinkedHashMap;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the contacts provider's data rows by display name and groups them by contact id in
 * first-seen order. Cordova matches the filter against several fields and returns many more
 * contact fields. This stub matches display name only, and its phone and email entries hold just a
 * value.
 */
public class ContactAccessorSdk5 extends ContactAccessor {

    public ContactAccessorSdk5(CordovaWebView view, CordovaInterface context) {
        mApp = context;
        app = view;
    }

    @Override
    public JSONArray search(JSONArray fields, JSONObject options) {
        String filter = options == null ? "" : options.optString("filter", "");
        boolean multiple = options == null || options.optBoolean("multiple", true);
        String requested = fields.toString();
        boolean all = requested.contains("\"*\"");
        LinkedHashMap<String, JSONObject> contacts = new LinkedHashMap<String, JSONObject>();
        Cursor cursor = mApp.getActivity().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1 },
                Data.DISPLAY_NAME + " LIKE ?", new String[] { "%" + filter + "%" }, Data.DISPLAY_NAME);
        try {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                JSONObject contact = contacts.get(id);
                if (contact == null) {
                    if (!multiple && !contacts.isEmpty()) {
                        break;
                    }
                    contact = new JSONObject().put("id", id);
                    if (all || requested.contains("\"displayName\"")) {
                        contact.put("displayName", cursor.getString(1));
                    }
                    contacts.put(id, contact);
                }
                String field = Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2)) ? "phoneNumbers"
                        : Email.CONTENT_ITEM_TYPE.equals(cursor.getString(2)) ? "emails" : null;
                if (field != null && (all || requested.contains("\"" + field + "\""))) {
                    contact.append(field, new JSONObject().put("value", cursor.getString(3)));
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new JSONArray(contacts.values());
    }
}
