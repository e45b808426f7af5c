/*
 * Checked error with a numeric code, which stays 0 when only a message is given.
 */
package PelviRix;

public class ComponentException extends Exception {
	private int code = 0;

	public ComponentException(String message) {
		super(message);
	}

	public ComponentException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
