/*
 * Replaces each {n} placeholder with the argument at index n. Text is returned untouched when args
 * is null, and a placeholder whose index is out of range is copied as written.
 */
package PelviRix;

public class Messages {
	public static String format(String message) {
		return format(message, null);
	}

	public static String format(String message, Object[] args) {
		if (message == null || args == null) {
			return message;
		}
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < message.length()) {
			int close = message.indexOf('}', i);
			// For example, with one argument "Invalid date: {0}" fills {0}, while "{5}" and "{}"
			// are copied unchanged.
			if (message.charAt(i) == '{' && close > i + 1) {
				int index = StringUtil.parseInt(message.substring(i + 1, close), -1);
				if (index >= 0 && index < args.length) {
					text.append(args[index]);
					i = close + 1;
					continue;
				}
			}
			text.append(message.charAt(i));
			i++;
		}
		return text.toString();
	}

	public static Builder builder(String message) {
		return new Builder(message);
	}

	public static class Builder {
		private String message;

		Builder(String message) {
			this.message = message;
		}

		public ErrorMessage build() {
			return new ErrorMessage(this.message);
		}
	}
}
