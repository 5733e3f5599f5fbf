/*
 * Forwards every JavaScript console message to LoggerCommand's JS log, prefixed with the source
 * file path relative to the web root and the line number, and reports each message as handled.
 */
package harmon.ie.cordova;

import android.webkit.ConsoleMessage;

import harmon.ie.cordova.plugins.LoggerCommand;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.api.CordovaInterface;

public class HarmonieChromeClient extends CordovaChromeClient {

	public HarmonieChromeClient(CordovaInterface cordova) {
		super(cordova);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String fileName = consoleMessage.sourceId();
		if (fileName != null) {
			fileName = fileName.replace("file:///android_asset/www/", "").replace("content://jsHybugger.org/", "");
		}

		LoggerCommand.writeJsLog(consoleMessage.messageLevel(),
				fileName + "(" + consoleMessage.lineNumber() + "): " + consoleMessage.message());
		// Returning true marks the message as handled by this client.
		return true;
	}
}
