/*
 * Drives each native service the page can call, through Bridge.exec with a service name, an action
 * name and JSON arguments, and checks the JSON result's status field and message payload. Tests
 * that need outside input set it up first: files under getFilesDir, a clipboard clip, content
 * providers registered with Robolectric, a local UDP DNS server or JVM proxy properties. The DNS
 * and proxy tests undo their settings in finally blocks so later tests do not see them. Each test
 * launches its own MainActivity.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

@RunWith(AppTestRunner.class)
public class PluginsTest {

    /**
     * Builds a JSONObject from alternating keys and values, e.g. args("key", "k", "page", 2) gives
     * {"key":"k","page":2}; an odd count throws on the missing value, and a non-String key throws
     * ClassCastException.
     */
    private static JSONObject args(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /**
     * The tests expect status 1 after a successful write or remove, and other values for failures.
     */
    private static int status(JSONObject result) throws Exception {
        return result.getInt("status");
    }

    @Test
    public void startupInitGivesDeviceInfoAndShowAppClearsTempHidesSplashAndForwardsTheUrl() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        // The URL holds a double quote so that the forwarded script checked at the end shows how
        // it is escaped.
        intent.putExtra(MainActivity.URL_TO_OPEN, "https://example.com/a\"b");
        MainActivity activity = Bridge.launch(intent);
        File temp = new File(activity.getFilesDir(), "temp");
        temp.mkdirs();
        File old = new File(temp, "old.txt"), recent = new File(temp, "recent.txt");
        old.createNewFile();
        recent.createNewFile();
        // old.txt is dated 2 × 86,400,000 ms = 48 hours back, while recent.txt keeps the current
        // time; showApp is expected to delete only the old one.
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // The splash dialog is showing right after launch, before the page has called Startup.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        JSONObject info = Bridge.exec(activity, "Startup", "init", args()).getJSONObject("message").getJSONObject("deviceInfo");
        assertFalse(info.getBoolean("jshybuggerMode"));
        assertEquals("1.0", info.getString("version"));
        // 36 is the length of a UUID's standard text form: 32 hex digits plus 4 hyphens.
        assertEquals(36, info.getString("appFlyerID").length());

        Bridge.exec(activity, "Startup", "showApp", args());
        // Runs main-looper tasks that fall due within the next second, so work that showApp posts
        // with a delay has run before the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // The quote inside the URL must arrive backslash-escaped, so the JavaScript string literal
        // stays closed.
        assertEquals("Harmonie.app.setURLToBrowse(\"https://example.com/a\\\"b\");", Bridge.lastScript(activity));
    }

    @Test
    public void fileActionsWorkUnderFilesAndAMissingFileIsAnError() throws Exception {
        MainActivity activity = Bridge.launch();
        assertEquals(1, status(Bridge.exec(activity, "File", "writeFile", args("localFilePath", "docs/a.txt", "data", "héllo"))));
        assertEquals("héllo", Bridge.exec(activity, "File", "readFile", args("localFilePath", "docs/a.txt")).getJSONObject("message").getString("data"));
        assertTrue(Bridge.exec(activity, "File", "isExists", args("localFilePath", "docs/a.txt")).getJSONObject("message").getBoolean("isExists"));
        // copyFile returns the absolute path of the copy, made under copyToDir with the source's
        // file name.
        String copy = Bridge.exec(activity, "File", "copyFile", args("localFilePath", "docs/a.txt", "copyToDir", "docs/copies"))
                .getJSONObject("message").getString("localFilePath");
        assertEquals(new File(activity.getFilesDir(), "docs/copies/a.txt").getAbsolutePath(), copy);
        // "héllo" is 6 bytes in UTF-8, since é takes two, and docs holds it twice, in a.txt and
        // copies/a.txt: 6 × 2 = 12, so nested folders are counted.
        assertEquals(12, Bridge.exec(activity, "File", "getTotalSize", args("folder", "docs")).getJSONObject("message").getLong("totalSize"));
        // removeFile also accepts a folder and removes it together with its contents.
        assertEquals(1, status(Bridge.exec(activity, "File", "removeFile", args("localFilePath", "docs"))));
        assertFalse(new File(activity.getFilesDir(), "docs").exists());
        // Once docs is gone, neither reading nor copying the old path may report status 1.
        assertNotEquals(1, status(Bridge.exec(activity, "File", "readFile", args("localFilePath", "docs/a.txt"))));
        assertNotEquals(1, status(Bridge.exec(activity, "File", "copyFile", args("localFilePath", "docs/a.txt", "copyToDir", "c"))));
    }

    @Test
    public void cacheStorageWritesAndReadsPagesAndResetsOrExpires() throws Exception {
        MainActivity activity = Bridge.launch();
        assertEquals(0, Bridge.exec(activity, "ChildrenIteratorCacheStorage", "init", args("key", "k")).getJSONObject("message").getInt("totalPageCount"));
        // Pages must be written in order: writing page 2 before page 1 fails with status 3 and a
        // message naming the missing index.
        JSONObject missing = Bridge.exec(activity, "ChildrenIteratorCacheStorage", "writePage", args("key", "k", "page", 2, "data", "p2"));
        assertEquals(3, status(missing));
        assertTrue(missing.getJSONObject("message").getString("message").contains("missing and index is 2"));
        Bridge.exec(activity, "ChildrenIteratorCacheStorage", "writePage", args("key", "k", "page", 1, "data", "p1"));
        Bridge.exec(activity, "ChildrenIteratorCacheStorage", "writePage", args("key", "k", "page", 2, "data", "p2"));
        assertEquals("p2", Bridge.exec(activity, "ChildrenIteratorCacheStorage", "readPage", args("key", "k", "page", 2)).getString("message"));
        // After pages 1 and 2 are written, init counts 2; the pages live in the cache/k folder
        // checked below.
        assertEquals(2, Bridge.exec(activity, "ChildrenIteratorCacheStorage", "init", args("key", "k")).getJSONObject("message").getInt("totalPageCount"));
        File keyDir = new File(activity.getFilesDir(), "cache/k");
        // The key folder is dated 60 s back and the expiration time is 1 s back, so the folder
        // predates it; init then reports 0 pages and deletes the folder.
        keyDir.setLastModified(System.currentTimeMillis() - 60000);
        assertEquals(0, Bridge.exec(activity, "ChildrenIteratorCacheStorage", "init",
                args("key", "k", "expirationUnixEpocTime", System.currentTimeMillis() - 1000)).getJSONObject("message").getInt("totalPageCount"));
        assertFalse(keyDir.exists());
        Bridge.exec(activity, "ChildrenIteratorCacheStorage", "writePage", args("key", "k", "page", 1, "data", "p1"));
        // reset true empties the key even though page 1 was just written and no expiration time is
        // given.
        assertEquals(0, Bridge.exec(activity, "ChildrenIteratorCacheStorage", "init", args("key", "k", "reset", true)).getJSONObject("message").getInt("totalPageCount"));
    }

    @Test
    public void encryptedTextDecryptsOnlyWithItsKey() throws Exception {
        MainActivity activity = Bridge.launch();
        String encrypted = Bridge.exec(activity, "Encryption", "symmetricEncrypt", args("text", "secret text", "key", "k1")).getString("message");
        // The ciphertext comes back as the message string and must not contain the plain text.
        assertFalse(encrypted.contains("secret"));
        assertEquals("secret text", Bridge.exec(activity, "Encryption", "symmetricDecrypt", args("text", encrypted, "key", "k1")).getString("message"));
        // Decrypting with a different key fails with status 3 instead of returning garbled text.
        assertEquals(3, status(Bridge.exec(activity, "Encryption", "symmetricDecrypt", args("text", encrypted, "key", "k2"))));
    }

    @Test
    public void keyChainStoresRestoresAndRemovesOnTheAppsAccountType() throws Exception {
        MainActivity activity = Bridge.launch();
        JSONArray items = new JSONArray("[{url:'https://a.com',user:'bob',password:'p1'},{url:'https://b.com',user:'ann',password:'p2'}]");
        Bridge.exec(activity, "KeyChain", "store", args("items", items));
        // Each stored item becomes one account under the app's own account type, so two items give
        // two accounts.
        assertEquals(2, android.accounts.AccountManager.get(activity).getAccountsByType("harmon.ie.ent.accountType").length);
        // restore answers with one object per input item, in input order, each carrying its
        // password.
        JSONArray restored = Bridge.exec(activity, "KeyChain", "restore", args("items", items)).getJSONArray("message");
        assertEquals("p1", restored.getJSONObject(0).getString("password"));
        assertEquals("p2", restored.getJSONObject(1).getString("password"));
        // Only the first item is removed, so on restore it reports success false and the second
        // still reports true.
        Bridge.exec(activity, "KeyChain", "remove", args("items", new JSONArray().put(items.get(0))));
        restored = Bridge.exec(activity, "KeyChain", "restore", args("items", items)).getJSONArray("message");
        assertFalse(restored.getJSONObject(0).getBoolean("success"));
        assertTrue(restored.getJSONObject(1).getBoolean("success"));
    }

    /**
     * Answers every query with one row whose _data column holds path, whatever the URI. The field
     * is static because Robolectric.setupContentProvider creates the instance itself, so the test
     * sets the value before registering the provider.
     */
    public static class ImageProvider extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void clipboardTextAndImage() throws Exception {
        MainActivity activity = Bridge.launch();
        Bridge.exec(activity, "Clipboard", "setText", args("text", "copied"));
        // getText returns the clipboard text under the url key of its message.
        assertEquals("copied", Bridge.exec(activity, "Clipboard", "getText", args()).getJSONObject("message").getString("url"));
        assertTrue(Bridge.exec(activity, "Clipboard", "isImageSupported", args()).getBoolean("message"));

        File image = new File(activity.getCacheDir(), "shot.png");
        // The file's bytes are just the text png; only they matter, since the last check compares
        // them.
        harmon.ie.core.IOUtils.writeAsString("png", image);
        ImageProvider.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(ImageProvider.class, "images");
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://images/1")));
        // The clip holds only a content URI; the plugin must copy the file behind it to
        // clipboard.png under getFilesDir and return that path.
        String saved = Bridge.exec(activity, "Clipboard", "saveImageClipboardToDisk", args()).getString("message");
        assertEquals(new File(activity.getFilesDir(), "clipboard.png").getAbsolutePath(), saved);
        assertEquals("png", harmon.ie.core.IOUtils.readAsString(new File(saved)));
    }

    /**
     * Reuses ImageProvider's trivial insert, delete, update, getType and onCreate, and replaces
     * query with three fixed data rows for two contacts.
     */
    public static class ContactsProvider extends ImageProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each row has four values and MatrixCursor.addRow throws when the count differs from
            // the column count, so the caller's projection must have four columns, filled in row
            // order.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[][] rows = { { "1", "Ann Lee", "vnd.android.cursor.item/phone_v2", "555" },
                    { "1", "Ann Lee", "vnd.android.cursor.item/email_v2", "ann@x.com" },
                    { "2", "Bob Ray", "vnd.android.cursor.item/phone_v2", "777" } };
            // Strips the % wildcards, so "%Ann%" becomes "Ann" for a plain substring match;
            // selectionArgs must hold at least one value.
            String filter = selectionArgs[0].replace("%", "");
            for (Object[] row : rows) {
                // Rows come back only for this exact selection text; any other selection gets an
                // empty cursor.
                if (selection.equals("display_name LIKE ?") && ((String) row[1]).contains(filter)) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    @Test
    public void contactsSearchFiltersByNameWithTheFieldsAskedFor() throws Exception {
        MainActivity activity = Bridge.launch();
        // Registered under the contacts authority, so the plugin's queries reach ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        JSONArray found = Bridge.exec(activity, "Contacts", "search",
                args("fields", new JSONArray("['displayName','phoneNumbers']"), "findOptions", args("filter", "Ann"))).getJSONArray("message");
        // Both Ann Lee rows carry id 1, yet one contact comes back, so rows are grouped per
        // contact; Bob Ray fails the name filter.
        assertEquals(1, found.length());
        assertEquals("Ann Lee", found.getJSONObject(0).getString("displayName"));
        assertEquals("555", found.getJSONObject(0).getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));
        // emails was not asked for in fields, so Ann's email row is left out.
        assertFalse(found.getJSONObject(0).has("emails"));
    }

    @Test
    public void dnsLookupResolvesTxtRecordsFromTheConfiguredServer() throws Exception {
        // Port 0 lets the system choose a free loopback port; its number is handed to the resolver
        // below.
        final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                // Serves one query per pass until server.close in the finally block makes receive
                // throw, which ends the thread.
                while (true) {
                    // 512 bytes is the classic size limit of a DNS message over UDP.
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    server.receive(packet);
                    Message query = new Message(packet.getData());
                    // The reply keeps the query's ID, by which DNS clients match replies to
                    // queries, and QR marks it as a response.
                    Message response = new Message(query.getHeader().getID());
                    response.getHeader().setFlag(Flags.QR);
                    response.addRecord(query.getQuestion(), Section.QUESTION);
                    Name name = query.getQuestion().getName();
                    // Only names starting with multi. get answers: one TXT record with two strings
                    // and one with a single string; any other name gets an empty answer section.
                    if (name.toString().startsWith("multi.")) {
                        response.addRecord(new TXTRecord(name, DClass.IN, 60, java.util.Arrays.asList("v=a", "b")), Section.ANSWER);
                        response.addRecord(new TXTRecord(name, DClass.IN, 60, "second"), Section.ANSWER);
                    }
                    byte[] wire = response.toWire();
                    server.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // the socket closed
            }
        });
        thread.start();
        try {
            // dnsjava reads dns.server when ResolverConfig.refresh runs, and Lookup.refreshDefault
            // rebuilds the default resolver from that config.
            System.setProperty("dns.server", "127.0.0.1:" + server.getLocalPort());
            ResolverConfig.refresh();
            Lookup.refreshDefault();
            MainActivity activity = Bridge.launch();
            JSONArray targets = Bridge.exec(activity, "DNSLookup", "resolve", args("domain", "multi.example.com."))
                    .getJSONObject("message").getJSONArray("targets");
            // The strings of one record are joined with nothing between them, so v=a and b give
            // v=ab, and each record is one target.
            assertEquals(new JSONArray("['v=ab','second']").toString(), targets.toString());
            // A name with no TXT answer gives an empty targets array, not an error.
            assertEquals(0, Bridge.exec(activity, "DNSLookup", "resolve", args("domain", "none.example.com."))
                    .getJSONObject("message").getJSONArray("targets").length());
        } finally {
            System.clearProperty("dns.server");
            server.close();
        }
    }

    @Test
    public void keyboardOpensClosesAndToggles() throws Exception {
        MainActivity activity = Bridge.launch();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        Bridge.exec(activity, "Keyboard", "openKeyboard", args());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Bridge.exec(activity, "Keyboard", "closeKeyboard", args());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Toggling from the closed state opens the keyboard.
        Bridge.exec(activity, "Keyboard", "toggleKeyboard", args());
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void systemProxyGivesTheDevicesProxyAndOpensWifiSettings() throws Exception {
        MainActivity activity = Bridge.launch();
        // The device proxy is read from the JVM's http.proxyHost and http.proxyPort properties and
        // reported back as host and port, the port as a string.
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "3128");
        try {
            JSONObject proxy = Bridge.exec(activity, "SystemProxy", "getProxySettings", args()).getJSONObject("message");
            assertEquals("proxy.local", proxy.getString("host"));
            assertEquals("3128", proxy.getString("port"));
        } finally {
            // Cleared in finally so that a failed check does not leave a proxy set for later
            // tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        Bridge.exec(activity, "SystemProxy", "openWifiSettings", args());
        // Only the action of the activity intent that was started is checked.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void licenseIsRefusedWithoutAFileAndWithAnUnverifiedKey() throws Exception {
        MainActivity activity = Bridge.launch();
        // With no license file present, checkLicense answers status 3.
        assertEquals(3, status(Bridge.exec(activity, "License", "checkLicense", args())));
        // A license text in the Name, Expiration date and Key line format, where Key is 128 bytes
        // in Base64 without line breaks.
        String unsigned = "Name: Someone\nExpiration date: 1/1/2030 12:00:00 AM\nKey: " + android.util.Base64.encodeToString(new byte[128], android.util.Base64.NO_WRAP);
        try {
            new harmon.ie.core.LicenseFile(new java.io.ByteArrayInputStream(unsigned.getBytes("UTF-8")));
            // Reached only if the constructor accepted the text, which fails the test.
            throw new AssertionError("accepted");
        } catch (SecurityException e) {
            assertEquals("Invalid license file", e.getMessage());
        }
    }

    @Test
    public void appsFlyerEventAndBadge() throws Exception {
        MainActivity activity = Bridge.launch();
        Bridge.exec(activity, "AppsFlyer", "trackEvent", args("value", "login"));
        // The event is checked through the first log line under the AppsFlyer tag, which starts
        // with event and then the event value.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.startsWith("event login"));
        assertTrue(Bridge.exec(activity, "Icons", "setBadge", args("count", 3)).getBoolean("message"));
    }

    @Test
    public void unknownServiceOrActionIsAnErrorResult() throws Exception {
        MainActivity activity = Bridge.launch();
        // An unknown service gives status 3, while a known service with an unknown action gives
        // status 2, so the two cases can be told apart.
        assertEquals(3, status(Bridge.exec(activity, "Nothing", "init", args())));
        assertEquals(2, status(Bridge.exec(activity, "File", "noSuchAction", args())));
    }
}
