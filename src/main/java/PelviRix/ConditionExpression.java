/*
 * Expression wrapper that marks a parsed node as a condition and returns itself as its operand.
 */
package PelviRix;

public class ConditionExpression extends Expression {
	ConditionExpression(net.sf.jsqlparser.expression.Expression node) {
		super(node);
	}

	public Expression getOperand() {
		return this;
	}
}
