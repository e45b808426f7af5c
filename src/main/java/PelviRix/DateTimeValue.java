/*
 * Wraps a Calendar and parses text by trying four fixed formats in order, accepting the first that
 * consumes the whole trimmed string. Parsing uses UTC or the default time zone. Formatting uses
 * the calendar's own zone, addDays changes the value in place, and clone copies the calendar so
 * the copy changes on its own.
 */
package PelviRix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeValue implements Cloneable {
	private static final String[] patterns = { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
	private Calendar calendar;

	public DateTimeValue(Calendar calendar) {
		this.calendar = calendar;
	}

	public static DateTimeValue parse(String text, boolean dateOnly, boolean utc) throws ConfigException {
		String value = text == null ? "" : text.trim();
		TimeZone zone = utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
		for (int i = 0; i < patterns.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(patterns[i]);
			// Strict parsing rejects values such as month 13 instead of rolling them over.
			format.setLenient(false);
			format.setTimeZone(zone);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			// Requiring the full length stops a pattern that reads only a prefix, such as the
			// date-only pattern on "2020-01-02 10:00".
			if (date != null && position.getIndex() == value.length()) {
				Calendar calendar = Calendar.getInstance(zone);
				calendar.setTime(date);
				if (dateOnly) {
					// Clears the time of day in the chosen zone, keeping the date.
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					calendar.set(Calendar.MILLISECOND, 0);
				}
				return new DateTimeValue(calendar);
			}
		}
		// A null or blank input also ends here and is reported with the trimmed text.
		throw ErrorFactory.createError(0, "Invalid date: {0}", value);
	}

	public String format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(this.calendar.getTimeZone());
		return format.format(this.calendar.getTime());
	}

	public void addDays(int days) {
		this.calendar.add(Calendar.DAY_OF_MONTH, days);
	}

	@Override
	public Object clone() {
		return new DateTimeValue((Calendar) this.calendar.clone());
	}
}
