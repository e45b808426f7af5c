/*
 * Pairs a raw value with its ValueType tag and renders it as text, with a fallback for null.
 */
package PelviRix;

public class TypedValue {
	private ValueType type;
	private Object value;

	public TypedValue(ValueType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public ValueType getType() {
		return this.type;
	}

	public String asString(String defaultValue) {
		return this.value == null ? defaultValue : this.value.toString();
	}
}
