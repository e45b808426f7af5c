/*
 * Mutable string holder that stores null as an empty string.
 */
package PelviRix;

public class ParamString {
	private String value = "";

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}
}
