package com.mivorio.dev625086.app648218;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates the podcast data carries: RSS dates ("Tue, 03 Jun 2008 11:05:30 GMT"), ISO 8601
 * dates and times, plain dates and bare years.
 */
public final class DateParser {
	/**
	 * Tried in this order, the RSS forms first, then the ISO forms, each with fewer fields than
	 * the one before.
	 */
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy",
	};

	private DateParser() {
	}

	/**
	 * The first pattern that reads the whole (trimmed) text wins; null when none does.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			// A new format is made per pattern and per call, since SimpleDateFormat instances are
			// not thread-safe. Patterns without a zone read the time in the device's default zone.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			// Without the index check, a prefix would count. E.g. "2008-06-03T11:05" fails both T
			// patterns, "yyyy-MM-dd" stops after 10 of 16 characters and "yyyy" after 4, so the
			// result is null.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
