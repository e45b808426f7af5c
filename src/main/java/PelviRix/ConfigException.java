/*
 * Checked configuration error carrying either a source name or a numeric code; the code stays 0
 * when a source is given.
 */
package PelviRix;

public class ConfigException extends Exception {
	private String source;
	private int code;

	public ConfigException(String source, String message) {
		super(message);
		this.source = source;
	}

	public ConfigException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
