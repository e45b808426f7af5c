/*
 * Supplies evaluation options by key and converts values to dates. A Date is wrapped in a
 * default-zone calendar and anything else is parsed as text; null or unparsable input yields the
 * given default.
 */
package PelviRix;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class EvalContext implements OptionSource {
	private Hashtable<OptionKey, Object> options = new Hashtable<OptionKey, Object>();

	@Override
	public Object getOption(OptionKey key) {
		return this.options.get(key);
	}

	public EvalContext getConverter() {
		return this;
	}

	public DateTimeValue toDateTime(Object value, DateTimeValue defaultValue) {
		if (value instanceof Date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) value);
			return new DateTimeValue(calendar);
		}
		try {
			return value == null ? defaultValue : DateTimeValue.parse(value.toString(), false, false);
		} catch (ConfigException e) {
			return defaultValue;
		}
	}
}
