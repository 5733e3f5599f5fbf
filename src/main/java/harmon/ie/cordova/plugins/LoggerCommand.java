/*
 * Routes log lines from the web layer into the "js" logger and switches the "js", "network" and
 * "native" loggers between DEBUG and WARN. Levels arrive as small integers or as WebView console
 * levels; console levels are first mapped to the integer codes, and both kinds then go through the
 * one switch in writeJsLog. Unknown codes are logged as info, with a warning on the "native"
 * logger.
 */
package harmon.ie.cordova.plugins;

import android.webkit.ConsoleMessage;

import ch.qos.logback.classic.Level;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.Utils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Writes log messages coming from the web layer (JavaScript console and log calls)
//and controls the levels of the application's loggers.
public class LoggerCommand extends BaseCommand {
    /**
     * Integer codes the web layer sends as "level"; any other value takes the default branch of
     * writeJsLog.
     */
    static final int ERROR_LEVEL = 3;
    static final int WARNING_LEVEL = 4;
    static final int INFO_LEVEL = 6;
    static final int DEBUG_LEVEL = 7;

    private static final String NATIVE = "native";
    private static final String JS = "js";
    private static final String NETWORK = "network";

    private static final Logger NATIVE_LOG = LoggerFactory.getLogger(NATIVE);
    private static final Logger JS_LOG = LoggerFactory.getLogger(JS);

    public void onActionLog(String callbackId, JSONObject args) throws Exception {
        // Without a "level" the message is logged at debug; a missing "message" throws.
        final int javaLogLevel = args.optInt("level", LoggerCommand.DEBUG_LEVEL);
        String msg = args.getString("message");
        writeJsLog(javaLogLevel, msg);
    }

    public static void writeJsLog(final ConsoleMessage.MessageLevel messageLevel, final String message) {
        final int javaLevel = consoleMessageLevelToInt(messageLevel);
        writeJsLog(javaLevel, message);
    }

    public static void writeJsLog(final int javaLevel, final String message) {
        switch (javaLevel) {
            case LoggerCommand.INFO_LEVEL:
                JS_LOG.info(message);
                break;
            case LoggerCommand.ERROR_LEVEL:
                JS_LOG.error(message);
                break;
            case LoggerCommand.WARNING_LEVEL:
                JS_LOG.warn(message);
                break;
            case LoggerCommand.DEBUG_LEVEL:
                JS_LOG.debug(message);
                break;
            default:
                // Example: level 5 gives a warning on "native" and the message itself at info on
                // "js".
                NATIVE_LOG.warn("Unknown Log Level " + javaLevel + "! Showing as info:" + message);
                JS_LOG.info(message);
                break;
        }
    }

    private static int consoleMessageLevelToInt(final ConsoleMessage.MessageLevel messageLevel) {
        // Console levels without a case below, such as TIP, stay at info.
        int rVal = LoggerCommand.INFO_LEVEL;

        switch (messageLevel) {
            case LOG:
                rVal = LoggerCommand.INFO_LEVEL;
                break;
            case ERROR:
                rVal = LoggerCommand.ERROR_LEVEL;
                break;
            case WARNING:
                rVal = LoggerCommand.WARNING_LEVEL;
                break;
            case DEBUG:
                rVal = LoggerCommand.DEBUG_LEVEL;
                break;
        }

        return rVal;
    }

    public void onActionSetLoggingLevels(String callbackId, JSONObject args) throws Exception {
        // args.get throws when a key is absent, so "ui", "network" and "general" must all be sent;
        // "ui" controls the "js" logger and "general" the "native" one.
        final boolean ui = Utils.isBoolOrIntTrue(args.get("ui"));
        final boolean network = Utils.isBoolOrIntTrue(args.get("network"));
        final boolean generic = Utils.isBoolOrIntTrue(args.get("general"));

        setLogLevel(JS, ui);
        setLogLevel(NETWORK, network);
        setLogLevel(NATIVE, generic);
    }

    private void setLogLevel(String logName, boolean setDebug) {
        //If Log should be shown set Debug, otherwise warn
        final Level logLevel = setDebug ? Level.DEBUG : Level.WARN;
        // The cast requires logback to be the SLF4J binding behind LoggerFactory.
        final ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(logName);
        logbackLogger.setLevel(logLevel);
    }
}
