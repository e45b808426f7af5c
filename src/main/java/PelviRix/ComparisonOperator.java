/*
 * Maps parsed JSqlParser comparison nodes to operators that carry their SQL symbol. of checks the
 * node's class against each comparison in turn and returns the first match. Anything else gives
 * null, including NOT LIKE, NOT IN and a null node. CONTAINS is never returned by of.
 */
package PelviRix;

import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;

public enum ComparisonOperator {
	EQUAL("="),
	NOT_EQUAL("!="),
	BIGGER(">"),
	BIGGER_EQUAL(">="),
	SMALLER("<"),
	SMALLER_EQUAL("<="),
	LIKE("LIKE"),
	IN("IN"),
	CONTAINS("CONTAINS");

	private String symbol;

	ComparisonOperator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return this.symbol;
	}

	public static ComparisonOperator of(net.sf.jsqlparser.expression.Expression node) {
		if (node instanceof EqualsTo) {
			return EQUAL;
		} else if (node instanceof NotEqualsTo) {
			return NOT_EQUAL;
		} else if (node instanceof GreaterThan) {
			return BIGGER;
		} else if (node instanceof GreaterThanEquals) {
			return BIGGER_EQUAL;
		} else if (node instanceof MinorThan) {
			return SMALLER;
		} else if (node instanceof MinorThanEquals) {
			return SMALLER_EQUAL;
		} else if (node instanceof LikeExpression && !((LikeExpression) node).isNot()) {
			return LIKE;
		} else if (node instanceof net.sf.jsqlparser.expression.operators.relational.InExpression && !((net.sf.jsqlparser.expression.operators.relational.InExpression) node).isNot()) {
			return IN;
		}
		return null;
	}
}
