package harmon.ie.core.logback.extentions;

import ch.qos.logback.core.PropertyDefinerBase;

import harmon.ie.HarmonieApplication;

/**
 * Logback hook for getting location of private directory at startup
 */
public class PrivateDirPropertyDefiner extends PropertyDefinerBase {
	@Override
	public String getPropertyValue() {
		// The "logs" path under the app's private files directory; the application context must
		// already exist.
		return HarmonieApplication.getContext()
				.getFileStreamPath("logs").getAbsolutePath();
	}

}
