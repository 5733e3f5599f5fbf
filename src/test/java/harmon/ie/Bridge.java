package harmon.ie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

/** Starts the app as Android does and plays the page's part on the Cordova bridge. */
public class Bridge {

    public static MainActivity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    public static MainActivity launch(Intent intent) {
        resetLogging();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the component that Android picks for the intent, and gives the intent it starts MainActivity with. */
    public static Intent handOff(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = (Activity) Robolectric.buildActivity(classOf(info), intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(ResolveInfo info) {
        try {
            return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Logging starts anew, as in a new process, so that it writes under this test's files dir. */
    public static void resetLogging() {
        try {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            context.reset();
            new ContextInitializer(context).autoConfig();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static CordovaWebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (CordovaWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The page's cordova.exec: the result sent at once, or else the one sent later to the page. */
    public static JSONObject exec(Activity activity, String service, String action, Object args) throws Exception {
        CordovaWebView webView = webView(activity);
        String result = webView.exec(service, action, service + "1", new JSONArray().put(args).toString());
        if (result == null) {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            result = script.substring(script.indexOf(',') + 1, script.lastIndexOf(')'));
        }
        return new JSONObject(result);
    }

    public static String lastScript(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }
}
