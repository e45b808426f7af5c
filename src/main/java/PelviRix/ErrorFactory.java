/*
 * Builds ConfigException values from an ErrorMessage, with code 0, or from a code and a format
 * string with {n} placeholders. wrap also attaches the exception that caused it.
 */
package PelviRix;

public class ErrorFactory {
	public static ConfigException create(ErrorMessage message) {
		return new ConfigException(0, message.getText());
	}

	public static ConfigException create(int code, ErrorCategory category, String message, Object... args) {
		return new ConfigException(code, Messages.format(message, args));
	}

	public static ConfigException createError(int code, String message, Object... args) {
		return new ConfigException(code, Messages.format(message, args));
	}

	public static ConfigException wrap(Exception cause, ErrorMessage message) {
		ConfigException ex = create(message);
		// initCause succeeds because the exception was built without a cause.
		ex.initCause(cause);
		return ex;
	}

	public static ConfigException createException(ErrorMessage message) {
		return create(message);
	}
}
