package harmon.ie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.WebViewClient;

import harmon.ie.core.IOUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class IntentsTest {

    /**
     * The path is relative to the files dir, so "../shared_prefs/secret.xml" lands next to that
     * dir, outside it.
     */
    private static File file(String path, String data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        IOUtils.writeAsString(data, file);
        return file;
    }

    @Test
    public void loadErrorReloadsIndexThreeTimesThenShowsFail() {
        MainActivity activity = Bridge.launch();
        WebViewClient client = shadowOf(Bridge.webView(activity)).getWebViewClient();
        // The first pass sees start.html. Errors 1 to 3 each reload index.html, and the fourth
        // error loads fail.html instead.
        for (int i = 0; i < 4; i++) {
            assertTrue(shadowOf(Bridge.webView(activity)).getLastLoadedUrl().endsWith(i == 0 ? "start.html" : "index.html"));
            client.onReceivedError(Bridge.webView(activity), -2, "offline", "file:///android_asset/www/index.html");
        }
        assertEquals("file:///android_asset/www/fail.html", shadowOf(Bridge.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void browseWithHandsTheDecodedUrlToThePage() throws Exception {
        // The activity that Android picks for the link finishes itself and starts MainActivity
        // with the link.
        Intent main = Bridge.handOff(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.com/a?x=1&amp;y=a%20b\\c")));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Bridge.launch(main);
        // init and showApp must both run before the URL is handed to the page.
        Bridge.exec(activity, "Startup", "init", new JSONObject());
        Bridge.exec(activity, "Startup", "showApp", new JSONObject());
        // "&amp;" is decoded to "&" and "%20" to a space, and the backslash is escaped for the
        // JavaScript string, which gives \\\\ in the Java literal.
        assertEquals("Harmonie.app.setURLToBrowse(\"https://site.com/a?x=1&y=a b\\\\c\");", Bridge.lastScript(activity));
    }

    @Test
    public void sharedTextUrlOpensAsAUrl() {
        Intent main = Bridge.handOff(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://x.com/p"));
        // Shared text that is a URL is passed on as a URL to open, not as a file.
        assertEquals("http://x.com/p", main.getStringExtra(MainActivity.URL_TO_OPEN));
    }

    @Test
    public void sharedOrViewedFilesAreCopiedToTempAndReachThePage() throws Exception {
        File doc = file("docs/report.pdf", "pdf bytes");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://harmon.ie.ent.provider/docs/report.pdf"));
        String copied = Bridge.handOff(send).getStringExtra(MainActivity.FILE_TO_OPEN);
        // A stream from the app's own provider is copied to files/temp under its file name; doc's
        // grandparent is the files dir.
        assertEquals(new File(doc.getParentFile().getParentFile(), "temp/report.pdf").getAbsolutePath(), copied);
        assertEquals("pdf bytes", IOUtils.readAsString(new File(copied)));

        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes%1.txt");
        IOUtils.writeAsString("notes", outside);
        // The activity is already running, so the second intent arrives through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Bridge.exec(activity, "Startup", "init", new JSONObject());
        controller.newIntent(Bridge.handOff(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outside), "text/plain")));
        // The file name "notes%1.txt" is copied as "notes_1.txt", with '%' replaced by '_'.
        String expected = new File(doc.getParentFile().getParentFile(), "temp/notes_1.txt").getAbsolutePath();
        // The running activity hands the copied path to the page through setFileToUpload.
        assertEquals("Harmonie.app.setFileToUpload(\"" + expected + "\");", Bridge.lastScript(activity));

        Intent climbing = Bridge.handOff(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///data/.."), "text/plain"));
        // A file URI whose path climbs with ".." is dropped, so no file is passed on.
        assertNull(climbing.getStringExtra(MainActivity.FILE_TO_OPEN));
    }

    @Test
    public void contentProviderServesFilesUnderFilesOnly() throws Exception {
        file("docs/report.pdf", "pdf bytes");
        file("../shared_prefs/secret.xml", "secret");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://harmon.ie.ent.provider/docs/report.pdf");
        // The MIME type comes from the file's extension.
        assertEquals("application/pdf", resolver.getType(uri));
        Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, "title", OpenableColumns.SIZE }, null, null, null);
        cursor.moveToFirst();
        assertEquals("report.pdf", cursor.getString(0));
        assertEquals("report.pdf", cursor.getString(1));
        // The size is 9, the length of "pdf bytes", and both the display name and the "title"
        // column give the bare file name.
        assertEquals(9, cursor.getLong(2));
        cursor.close();
        assertEquals("pdf bytes", IOUtils.readAsString(resolver.openInputStream(uri)));
        try {
            // A URI climbing out with ".." must raise SecurityException, even though the target
            // file exists.
            resolver.openInputStream(Uri.parse("content://harmon.ie.ent.provider/../shared_prefs/secret.xml"));
            throw new AssertionError("served a file outside files/");
        } catch (SecurityException e) {
            assertTrue(e.getMessage().startsWith("Path is outside the files directory"));
        }
    }

    @Test
    public void receiversPassTheProtectionAndReachTheirBaseReceivers() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("harmon.ie.ent").putExtra("message", "hello"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=mail"));
        // Broadcasts are delivered on the main looper, so it is idled before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("GCM").get(0).msg.contains("hello"));
        // Each receiver logs under its own tag; the referrer's log carries the referrer extra as
        // given.
        assertEquals("install referrer utm_source=mail", ShadowLog.getLogsForTag("AppsFlyer").get(0).msg);
    }

    private static void addApp(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // A resolvable fake app; only its package and activity name matter to the chooser.
        info.activityInfo.name = packageName + ".Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void documentManagerOpensWithOtherAppsAndSharesFilesAndLinks() throws Exception {
        MainActivity activity = Bridge.launch();
        file("docs/report.pdf", "pdf bytes");
        Uri uri = Uri.parse("content://harmon.ie.ent.provider/docs/report.pdf");
        addApp(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"), "com.reader");
        addApp(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"), "harmon.ie.ent");
        addApp(new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "application/pdf"), "com.editor");
        Bridge.exec(activity, "DocumentManager", "open", new JSONObject().put("filePath", "docs/report.pdf"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser's main intent goes to the first viewer. The app's own package is left out,
        // although it also resolves VIEW.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.reader", first.getPackage());
        assertEquals(uri, first.getData());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The one extra choice is the editor found through EDIT; the excluded own package and the
        // main viewer are not repeated.
        assertEquals(1, others.length);
        assertEquals("com.editor", ((Intent) others[0]).getPackage());

        addApp(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri), "com.mailer");
        Bridge.exec(activity, "DocumentManager", "share", new JSONObject().put("filePath", "docs/report.pdf"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing a local file sends the provider URI as the stream.
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        Bridge.exec(activity, "DocumentManager", "share", new JSONObject().put("filePath", "https://site.com/doc"));
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing an http(s) path sends it as text rather than as a file.
        assertEquals("https://site.com/doc", link.getStringExtra(Intent.EXTRA_TEXT));

        // A local file that does not exist makes the call fail with plugin status 3.
        assertEquals(3, Bridge.exec(activity, "DocumentManager", "open", new JSONObject().put("filePath", "docs/none.pdf")).getInt("status"));
    }

    @Test
    public void mailComposerCarriesRecipientsTextAndAttachmentsWithTheLog() throws Exception {
        MainActivity activity = Bridge.launch();
        file("docs/report.pdf", "pdf bytes");
        Bridge.exec(activity, "Mail", "openComposer", new JSONObject("{to:'ann@x.com',subject:'Report',body:'See <b>this</b>',"
                + "link:{caption:'Site',url:'https://site.com'},attachment:{localFilePath:'docs/report.pdf'},attachLog:true}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Send mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "ann@x.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML tags of the body are stripped, and the link is appended as a blank line, the
        // caption with a colon, then the URL.
        assertEquals("See this\n\nSite:\nhttps://site.com", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment's local path is turned into a provider URI that other apps can read.
        assertEquals(Uri.parse("content://harmon.ie.ent.provider/docs/report.pdf"), uris.get(0));
        assertTrue(uris.get(1).getPath().endsWith("/logs/harmonie.log"));
        // The log goes as a second URI whose file begins with the app's version line; its path
        // holds no "..".
        assertTrue(IOUtils.readAsString(activity.getContentResolver().openInputStream(uris.get(1))).contains("harmon.ie version"));
        assertFalse(uris.get(1).getPath().contains(".."));
    }
}
