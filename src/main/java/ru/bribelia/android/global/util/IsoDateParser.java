/*
 * Converts between ISO 8601 text and Date. parse matches the trimmed text against one regex, sets
 * the wall-clock fields on a strict UTC Calendar, then shifts the result by any explicit offset.
 * getIsoDate makes a new SimpleDateFormat on each call, so threads never share a formatter.
 */
package ru.bribelia.android.global.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates. A time without a zone is read as UTC; dates are always written in UTC with a
 * fixed width, so written strings sort in time order.
 */
public class IsoDateParser {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final Pattern ISO_PATTERN = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?"
			+ "(Z|([+-])(\\d{2})(?::?(\\d{2}))?)?");

	/**
	 * Returns null for null, empty or unparsable input.
	 */
	public static Date parse(String value) {
		if (value == null) {
			return null;
		}
		Matcher m = ISO_PATTERN.matcher(value.trim());
		if (!m.matches()) {
			return null;
		}
		Calendar calendar = Calendar.getInstance(UTC, Locale.US);
		calendar.clear();
		calendar.setLenient(false);
		// Missing time groups become 0 through toInt, so a bare "2020-05-01" is midnight UTC; the
		// month is lowered by one because Calendar months start at zero.
		calendar.set(toInt(m.group(1)), toInt(m.group(2)) - 1, toInt(m.group(3)),
				toInt(m.group(4)), toInt(m.group(5)), toInt(m.group(6)));
		if (m.group(7) != null) {
			// Pads, then cuts, the fraction to three digits of milliseconds: "5" becomes "500" and
			// "123456" becomes "123".
			calendar.set(Calendar.MILLISECOND, toInt((m.group(7) + "00").substring(0, 3)));
		}
		long time;
		try {
			// The non-lenient calendar throws here on out-of-range fields such as month 13 or hour
			// 25, and parse then returns null.
			time = calendar.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (m.group(9) != null) {
			int offsetMinutes = toInt(m.group(10)) * 60 + toInt(m.group(11));
			// A positive offset means local time runs ahead of UTC, so it is subtracted:
			// 10:00+05:30 gives 330 minutes and becomes 04:30Z, while a minus sign adds the offset
			// instead.
			time -= ("-".equals(m.group(9)) ? -1 : 1) * offsetMinutes * 60000L;
		}
		return new Date(time);
	}

	public static String getIsoDate(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
		format.setTimeZone(UTC);
		return format.format(date);
	}

	private static int toInt(String value) {
		return value == null ? 0 : Integer.parseInt(value);
	}
}
