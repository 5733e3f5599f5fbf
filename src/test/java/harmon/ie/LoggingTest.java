/*
 * Sends log lines through the Logger service and the page's console, then reads the log file to
 * check level names, password masking and which debug lines are kept.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;

import harmon.ie.core.IOUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class LoggingTest {

    /**
     * Reads the whole log file from logs/harmonie.log under getFilesDir.
     */
    private static String log(MainActivity activity) throws Exception {
        return IOUtils.readAsString(new File(activity.getFilesDir(), "logs/harmonie.log"));
    }

    @Test
    public void pageLogsAndConsoleMessagesReachTheLogFileMasked() throws Exception {
        MainActivity activity = Bridge.launch();
        // Level 3 is written as ERROR, and the password object in the message is replaced by the
        // mask text, so the secret never reaches the file.
        Bridge.exec(activity, "Logger", "log", new JSONObject("{level:3,message:'broken {\"password\":\"secret\"}'}"));
        // Level 9 has no name, so a native warning is written first and then the message as INFO.
        Bridge.exec(activity, "Logger", "log", new JSONObject("{level:9,message:'odd level'}"));
        // Level 7 is written as DEBUG, which is off unless logging levels turn it on, so this line
        // is dropped.
        Bridge.exec(activity, "Logger", "log", new JSONObject("{level:7,message:'hidden detail'}"));
        // A console message is logged with the script's file name, without its path, and its line
        // number.
        shadowOf(Bridge.webView(activity)).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("from console", "file:///android_asset/www/harmonie.js", 12, ConsoleMessage.MessageLevel.WARNING));
        String log = log(activity);
        assertTrue(log.contains("ERROR [js] broken {--MASKED PASSW--}"));
        assertFalse(log.contains("secret"));
        assertTrue(log.contains("WARN  [native] Unknown Log Level 9! Showing as info:odd level"));
        assertTrue(log.contains("INFO  [js] odd level"));
        assertTrue(log.contains("WARN  [js] harmonie.js(12): from console"));
        assertFalse(log.contains("hidden detail"));
        // Page log lines go only to the file, not to Android's log under the js tag.
        assertTrue(ShadowLog.getLogsForTag("js").isEmpty());
    }

    @Test
    public void loggingLevelsTurnDebugLinesOnAndOff() throws Exception {
        MainActivity activity = Bridge.launch();
        // Levels accept booleans or 0 and 1; with ui on, the level 7 line below is kept.
        Bridge.exec(activity, "Logger", "setLoggingLevels", new JSONObject("{ui:true,network:0,general:false}"));
        Bridge.exec(activity, "Logger", "log", new JSONObject("{level:7,message:'first detail'}"));
        // With ui off, level 7 lines are dropped again even though network and general are on.
        Bridge.exec(activity, "Logger", "setLoggingLevels", new JSONObject("{ui:0,network:1,general:true}"));
        Bridge.exec(activity, "Logger", "log", new JSONObject("{level:7,message:'second detail'}"));
        String log = log(activity);
        assertTrue(log.contains("DEBUG [js] first detail"));
        assertFalse(log.contains("second detail"));
        // A string value such as 'yes' is refused with status 3.
        assertEquals(3, Bridge.exec(activity, "Logger", "setLoggingLevels", new JSONObject("{ui:'yes',network:1,general:1}")).getInt("status"));
    }
}
