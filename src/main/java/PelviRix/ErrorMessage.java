/*
 * Holds one error message text.
 */
package PelviRix;

public class ErrorMessage {
	private String text;

	public ErrorMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}
}
