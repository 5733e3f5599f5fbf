/*
 * Drives the HTML editor dialog that the HtmlEditor plugin opens, playing the part of the page
 * inside it. The native side talks to that page by loading javascript: URLs. The page answers
 * through alerts that the dialog's WebChromeClient catches, each starting with a letter for its
 * kind: 'u' for button states, 's' for saved HTML and 'c' after a cancel. The caller's callback in
 * the main web view gets its single result only when the dialog closes.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import harmon.ie.core.IOUtils;
import harmon.ie.ent.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class HtmlEditorTest {

    /** Opens the editor from the page; the page's callback gets its result only when the dialog closes. */
    private static Dialog open(MainActivity activity, JSONObject args) {
        // exec returns null because the plugin answers later, when the dialog closes.
        assertNull(Bridge.webView(activity).exec("HtmlEditor", "open", "HtmlEditor1", new JSONArray().put(args).toString()));
        return ShadowDialog.getLatestDialog();
    }

    private static WebChromeClient page(Dialog dialog) {
        // The editor page runs in the dialog's own web view, and that view's chrome client is
        // where the page's alerts arrive.
        return shadowOf((WebView) dialog.findViewById(R.id.webView1)).getWebChromeClient();
    }

    /** The page's alert; the dialog takes it and answers it, so that the web view shows no alert of its own. */
    private static void alert(Dialog dialog, String message) {
        boolean[] answered = { false };
        // onJsAlert must return true and answer the JsResult; otherwise the page would stay
        // blocked on its alert.
        assertTrue(page(dialog).onJsAlert(null, null, message, new JsResult(result -> answered[0] = true)));
        assertTrue(answered[0]);
    }

    @Test
    public void editorShowsTheHtmlAppliesCommandsAndReturnsTheEditedHtml() throws Exception {
        MainActivity activity = Bridge.launch();
        File image = new File(activity.getFilesDir(), "a.png");
        IOUtils.writeAsString("image", image);
        Dialog dialog = open(activity, new JSONObject().put("html", "<b>100%</b>").put("dialogWidth", 600).put("dialogHeight", 400)
                .put("imageMapping", new JSONObject().put("http://server/a.png", image.getAbsolutePath())));
        WebView editor = dialog.findViewById(R.id.webView1);
        // The HTML reaches the page percent-encoded in the fragment: '<' becomes %3C, '/' becomes
        // %2F and '%' itself becomes %25, so '100%' arrives intact.
        assertEquals("file:///android_asset/www/html-editor.html#%3Cb%3E100%25%3C%2Fb%3E", shadowOf(editor).getLastLoadedUrl());
        // imageMapping lets the editor's web view client answer a server image URL with the bytes
        // of the mapped local file.
        assertEquals("image", IOUtils.readAsString(shadowOf(editor).getWebViewClient().shouldInterceptRequest(editor, "http://server/a.png").getData()));

        dialog.findViewById(R.id.imageButtonB).performClick();
        // Toolbar buttons reach the page as javascript: URLs that name the page's command.
        assertEquals("javascript:launchCommand('bold');", shadowOf(editor).getLastLoadedUrl());
        // The reply 'uttf' sets the style buttons' states: bold and underline show as active at
        // alpha 0.9, and italic is dimmed to 0.3.
        alert(dialog, "uttf");
        assertEquals(0.9f, dialog.findViewById(R.id.imageButtonB).getAlpha(), 0.01);
        assertEquals(0.9f, dialog.findViewById(R.id.imageButtonU).getAlpha(), 0.01);
        assertEquals(0.3f, dialog.findViewById(R.id.imageButtonI).getAlpha(), 0.01);

        dialog.findViewById(R.id.buttonDone).performClick();
        assertEquals("javascript:save();", shadowOf(editor).getLastLoadedUrl());
        // The text after 's' is the edited HTML. The callback receives this text, not the HTML the
        // editor was opened with.
        alert(dialog, "s<b>hi</b> there");
        // Runs pending main-thread tasks, so that the close and the callback following the save
        // have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Status 1 with keepCallback false ends the call. JSONObject writes '/' as '\/', which is
        // why the Java literal holds <\\/b>.
        assertEquals("cordova.callbackFromNative('HtmlEditor1',{\"status\":1,\"message\":{\"html\":\"<b>hi<\\/b> there\"},\"keepCallback\":false});",
                Bridge.lastScript(activity));
    }

    @Test
    public void cancelClosesAtOnceWithoutChangesAndAsksWithThem() throws Exception {
        MainActivity activity = Bridge.launch();
        Dialog dialog = open(activity, new JSONObject().put("html", "x"));
        // 'cf' reports a cancel with no changes, and the dialog closes at once without asking.
        alert(dialog, "cf");
        assertFalse(dialog.isShowing());

        dialog = open(activity, new JSONObject().put("html", "x"));
        dialog.findViewById(R.id.buttonCancel).performClick();
        // 'ct' reports changes, so a confirmation is shown instead of closing.
        alert(dialog, "ct");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to discard the changes?", shadowOf(ask).getTitle().toString());
        // The positive button leaves the editor showing; only the negative button, below, closes
        // it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        alert(dialog, "ct");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Closing through cancel sends an empty message object to the page's callback.
        assertTrue(Bridge.lastScript(activity).contains("\"message\":{}"));
    }
}
