/*
 * Logback converter returning the formatted message with JSON "password" values and XML password
 * or o:Password elements replaced by a fixed mask.
 */
package harmon.ie.core.logback.extentions;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class PasswordMaskerConvertor extends ClassicConverter {
	@Override
	public String convert(ILoggingEvent event) {
		String regExPass = "\"password\"\\s*:\\s*\"([^\"]*\")|<password>.*/password>|<o:Password.*/o:Password>";
		return event.getFormattedMessage()
				.replaceAll(regExPass, "--MASKED PASSW--");
	}
}
