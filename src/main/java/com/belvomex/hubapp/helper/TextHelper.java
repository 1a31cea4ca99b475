package com.belvomex.hubapp.helper;

import android.text.TextUtils;

/**
 * Small string helpers for display text.
 */
public class TextHelper {

	private TextHelper() {
	}

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isNullOrWhitespace(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * The first word of a full name: "Ann Marie Smith" gives "Ann". Null or blank gives "".
	 */
	public static String getFirstName(String fullName) {
		if (isNullOrWhitespace(fullName)) {
			return "";
		}
		return fullName.trim().split("\\s+", 2)[0];
	}

	/**
	 * Escapes &lt;, &gt;, &amp;, quotes and apostrophes so the text shows literally inside HTML.
	 */
	public static String escapeHtml(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}
}
