/*
 * Thin wrappers that format messages with Messages.format and build ConfigException values tagged
 * with a source.
 */
package PelviRix;

public class MessageUtil {
	public static String localize(String message) {
		return Messages.format(message);
	}

	public static String localize(String message, Object[] args) {
		return Messages.format(message, args);
	}

	public static ConfigException createException(String source, String message, Object[] args) {
		return new ConfigException(source, Messages.format(message, args));
	}
}
