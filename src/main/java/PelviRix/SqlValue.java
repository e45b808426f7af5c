/*
 * Pairs a value's text with its column; both fields are public and mutable.
 */
package PelviRix;

public class SqlValue {
	public String text;
	public ColumnInfo column;

	public SqlValue(String text, ColumnInfo column) {
		this.text = text;
		this.column = column;
	}
}
