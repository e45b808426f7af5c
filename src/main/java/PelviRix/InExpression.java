/*
 * Expression wrapper for a parsed IN node that returns itself as its operand.
 */
package PelviRix;

public class InExpression extends Expression {
	InExpression(net.sf.jsqlparser.expression.Expression node) {
		super(node);
	}

	public Expression getOperand() {
		return this;
	}
}
