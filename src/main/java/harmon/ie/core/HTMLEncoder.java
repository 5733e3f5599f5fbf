package harmon.ie.core;

import org.apache.commons.text.StringEscapeUtils;

public class HTMLEncoder {

	/**
	 * Replaces HTML entities, named ("&amp;amp;") and numeric ("&amp;#38;", "&amp;#x26;"), with
	 * their characters.
	 */
	public static String unescapeHTML(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
