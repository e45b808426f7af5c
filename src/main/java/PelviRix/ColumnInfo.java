/*
 * Describes one column of a table, with a property map that ignores case because names are
 * lower-cased. Every column reports VARCHAR as its type.
 */
package PelviRix;

import java.util.Hashtable;

public class ColumnInfo {
	private TableInfo table;
	private String name;
	private Hashtable<String, String> properties = new Hashtable<String, String>();

	public ColumnInfo(TableInfo table, String name) {
		this.table = table;
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getTableName() {
		return this.table.getName();
	}

	public String getProperty(String property) {
		// The key is lower-cased to match setProperty; a null property name throws.
		return this.properties.get(property.toLowerCase());
	}

	public void setProperty(String property, String value) {
		// Hashtable rejects null, so a null value throws NullPointerException.
		this.properties.put(property.toLowerCase(), value);
	}

	public int getDataType() {
		return java.sql.Types.VARCHAR;
	}

	public boolean isKey() {
		// Only a column named sid, in any case, counts as the key.
		return "sid".equalsIgnoreCase(this.name);
	}
}
