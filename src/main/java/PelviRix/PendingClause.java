/*
 * A where-clause expression that could not be applied at once, kept for later with its clause
 * type.
 */
package PelviRix;

public class PendingClause {
	private Expression expression;
	private ClauseType type;

	public PendingClause(Expression expression, ClauseType type) {
		this.expression = expression;
		this.type = type;
	}

	public Expression getExpression() {
		return this.expression;
	}
}
