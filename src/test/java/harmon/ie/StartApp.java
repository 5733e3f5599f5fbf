/*
 * Launches the app once, optionally through a view intent built from the url or file property, and
 * prints each result instead of asserting it, so a run can be read by hand.
 */
package harmon.ie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as Android does, plays the page's start (Startup.init, then
 * Startup.showApp) and prints what happens. -Durl=... starts it as "Browse with" would, -Dfile=...
 * as "Open with" would.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // By default the app starts with the intent the launcher uses for the harmon.ie.ent
        // package.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("harmon.ie.ent");
        if (System.getProperty("url") != null) {
            // A view intent passes through Bridge.handOff before launch, both for a URL and for a
            // file.
            intent = Bridge.handOff(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url"))));
        } else if (System.getProperty("file") != null) {
            intent = Bridge.handOff(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(System.getProperty("file"))), "*/*"));
        }
        MainActivity activity = Bridge.launch(intent);
        System.out.println("page loaded:   " + shadowOf(Bridge.webView(activity)).getLastLoadedUrl());
        System.out.println("splash shown:  " + ShadowDialog.getLatestDialog().isShowing());
        System.out.println("Startup.init:  " + Bridge.exec(activity, "Startup", "init", new JSONObject()));
        Bridge.exec(activity, "Startup", "showApp", new JSONObject());
        // Runs main-looper tasks that fall due within a second, so delayed work posted by showApp
        // is done before the last two lines print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("sent to page:  " + Bridge.lastScript(activity));
        System.out.println("splash gone:   " + !ShadowDialog.getLatestDialog().isShowing());
    }
}
