/*
 * Pairs a column name with the expression that supplies its new value; both are fixed at
 * construction.
 */
package PelviRix;

public class ColumnAssignment {
	private String name;
	private Expression valueExpression;

	public ColumnAssignment(String name, Expression valueExpression) {
		this.name = name;
		this.valueExpression = valueExpression;
	}

	public String getName() {
		return this.name;
	}

	public Expression getValueExpression() {
		return this.valueExpression;
	}
}
