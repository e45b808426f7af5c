/*
 * Holds one named URL parameter value, with an optional comparison operator and column.
 */
package PelviRix;

public class UrlParameter {
	private String name;
	private String value;
	/**
	 * Two-argument construction leaves the operator as EQUAL and the column null.
	 */
	private ComparisonOperator operator = ComparisonOperator.EQUAL;
	private ColumnInfo column;

	public UrlParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public UrlParameter(String name, String value, ComparisonOperator operator, ColumnInfo column) {
		this(name, value);
		this.operator = operator;
		this.column = column;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
