/*
 * Parses a setting of the form name, name=value or name[index]=value into a name, an optional
 * index and a raw value. Without an equals sign the request is a read, and the value stays null.
 * An index bracket that does not end the name fails with code 605.
 */
package PelviRix;

public class ConfigRequest {
	private String name;
	private int index = -1;
	private String value;

	public ConfigRequest(String setting) throws ComponentException {
		int eq = setting.indexOf('=');
		// The name is trimmed, but the value is kept as written; for example, " Tab = x" gives the
		// name Tab and the value " x".
		this.name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
		this.value = eq < 0 ? null : setting.substring(eq + 1);
		int open = this.name.indexOf('[');
		if (open >= 0) {
			if (!this.name.endsWith("]")) {
				throw new ComponentException(605, "Invalid index.");
			}
			this.index = StringUtil.parseInt(this.name.substring(open + 1, this.name.length() - 1), -1);
			this.name = this.name.substring(0, open).trim();
		}
	}

	public boolean is(String name) {
		return this.name.equalsIgnoreCase(name);
	}

	public boolean isGet() {
		return this.value == null;
	}

	public int getIndex() {
		return this.index;
	}

	public String getRawValue() {
		return this.value;
	}

	/**
	 * Only for set requests; on a read the value is null.
	 */
	public String getStringValue() {
		return this.value.trim();
	}

	public boolean getBooleanValue() {
		return StringUtil.toBoolean(this.value, false);
	}

	public int getIntValue() throws ComponentException {
		int number = StringUtil.parseInt(this.value, -1);
		// Any result below zero is rejected with code 605.
		if (number < 0) {
			throw new ComponentException(605, "Invalid value: " + this.value);
		}
		return number;
	}
}
