/*
 * Wraps a jsqlparser WHERE expression and evaluates it against a JSON record, so conditions can be
 * checked on fetched records. of builds wrappers and picks a subclass for IN and IS NULL nodes.
 * matches recurses through AND, OR and NOT via of, then handles IS NULL, IN, LIKE and binary
 * comparisons. Operands come from valueOf, which reads columns through field and literals through
 * getValue, and compare orders them.
 */
package PelviRix;

import java.util.Iterator;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import org.json.JSONObject;

public class Expression {
	protected net.sf.jsqlparser.expression.Expression node;

	Expression(net.sf.jsqlparser.expression.Expression node) {
		this.node = node;
	}

	public static Expression of(net.sf.jsqlparser.expression.Expression node) {
		// Strips single-element parentheses, so "((a = 1))" yields the same wrapper as the bare
		// comparison.
		while (node instanceof ParenthesedExpressionList && ((ParenthesedExpressionList) node).size() == 1) {
			node = (net.sf.jsqlparser.expression.Expression) ((ParenthesedExpressionList) node).get(0);
		}
		if (node instanceof net.sf.jsqlparser.expression.operators.relational.InExpression) {
			return new InExpression(node);
		} else if (node instanceof IsNullExpression) {
			return new ConditionExpression(node);
		}
		return new Expression(node);
	}

	public net.sf.jsqlparser.expression.Expression getNode() {
		return this.node;
	}

	public String getColumnName() {
		// For binary nodes the column is the left operand. IN and IS NULL are not binary, so their
		// left side is fetched separately, and a non-Column left side gives null.
		net.sf.jsqlparser.expression.Expression left = this.node instanceof BinaryExpression ? ((BinaryExpression) this.node).getLeftExpression() : this.node;
		if (this.node instanceof net.sf.jsqlparser.expression.operators.relational.InExpression) {
			left = ((net.sf.jsqlparser.expression.operators.relational.InExpression) this.node).getLeftExpression();
		} else if (this.node instanceof IsNullExpression) {
			left = ((IsNullExpression) this.node).getLeftExpression();
		}
		return left instanceof Column ? ((Column) left).getUnquotedColumnName() : null;
	}

	public TypedValue getValue() throws ConfigException {
		if (this.node instanceof NullValue) {
			return new TypedValue(ValueType.NULL, null);
		} else if (this.node instanceof StringValue) {
			// Doubled single quotes collapse, so a literal written 'it''s' yields it's.
			return new TypedValue(ValueType.STRING, ((StringValue) this.node).getValue().replace("''", "'"));
		} else if (this.node instanceof LongValue || this.node instanceof DoubleValue || this.node instanceof SignedExpression) {
			// Numbers keep their source text, so a signed -5 stays "-5".
			return new TypedValue(ValueType.NUMBER, this.node.toString());
		}
		throw ErrorFactory.createError(1064, "Only literal values are supported here: {0}", this.node.toString());
	}

	public boolean matches(JSONObject record) throws ConfigException {
		net.sf.jsqlparser.expression.Expression n = this.node;
		if (n instanceof AndExpression) {
			return of(((AndExpression) n).getLeftExpression()).matches(record) && of(((AndExpression) n).getRightExpression()).matches(record);
		} else if (n instanceof OrExpression) {
			return of(((OrExpression) n).getLeftExpression()).matches(record) || of(((OrExpression) n).getRightExpression()).matches(record);
		} else if (n instanceof NotExpression) {
			return !of(((NotExpression) n).getExpression()).matches(record);
		} else if (n instanceof IsNullExpression) {
			// True when the field is missing or JSON null, and inverted by IS NOT NULL.
			return (valueOf(((IsNullExpression) n).getLeftExpression(), record) == null) != ((IsNullExpression) n).isNot();
		} else if (n instanceof net.sf.jsqlparser.expression.operators.relational.InExpression) {
			net.sf.jsqlparser.expression.operators.relational.InExpression in = (net.sf.jsqlparser.expression.operators.relational.InExpression) n;
			String left = valueOf(in.getLeftExpression(), record);
			boolean found = false;
			// A null left value, or a right side that is not a parenthesized list, leaves found
			// false, so NOT IN then returns true.
			if (left != null && in.getRightExpression() instanceof ParenthesedExpressionList) {
				Iterator items = ((ParenthesedExpressionList) in.getRightExpression()).iterator();
				while (items.hasNext()) {
					String item = valueOf((net.sf.jsqlparser.expression.Expression) items.next(), record);
					found = item != null && compare(left, item) == 0 || found;
				}
			}
			return found != in.isNot();
		} else if (n instanceof LikeExpression) {
			String left = valueOf(((LikeExpression) n).getLeftExpression(), record);
			String pattern = valueOf(((LikeExpression) n).getRightExpression(), record);
			// A null on either side makes both LIKE and NOT LIKE false.
			if (left == null || pattern == null) {
				return false;
			}
			// Each \E in the pattern is re-escaped, % becomes .* and _ becomes a single dot. (?is)
			// makes the match case-insensitive and lets % cross line breaks, so a%_b becomes
			// (?is)\Qa\E.*\Q\E.\Qb\E.
			String regex = "(?is)\\Q" + pattern.replace("\\E", "\\E\\\\E\\Q").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
			return left.matches(regex) != ((LikeExpression) n).isNot();
		}
		// What remains must be a comparison that ComparisonOperator.of recognizes. Otherwise the
		// error has code 0.
		ComparisonOperator operator = ComparisonOperator.of(n);
		if (operator == null) {
			throw ErrorFactory.createError(0, "The condition {0} is not supported.", n.toString());
		}
		String left = valueOf(((BinaryExpression) n).getLeftExpression(), record);
		String right = valueOf(((BinaryExpression) n).getRightExpression(), record);
		// A missing or null operand fails every comparison, <> included.
		if (left == null || right == null) {
			return false;
		}
		int c = compare(left, right);
		switch (operator) {
			case EQUAL:
				return c == 0;
			case NOT_EQUAL:
				return c != 0;
			case BIGGER:
				return c > 0;
			case BIGGER_EQUAL:
				return c >= 0;
			case SMALLER:
				return c < 0;
			default:
				// Any other operator returned by ComparisonOperator.of is treated as <=.
				return c <= 0;
		}
	}

	/**
	 * Keys match ignoring case and underscores, so account_sid finds AccountSid. The first such
	 * key in iteration order wins, and JSON null reads as null.
	 */
	public static String field(JSONObject record, String name) {
		String key = name.replace("_", "");
		Iterator<String> keys = record.keys();
		while (keys.hasNext()) {
			String candidate = keys.next();
			if (candidate.replace("_", "").equalsIgnoreCase(key)) {
				Object value = record.get(candidate);
				return value == JSONObject.NULL ? null : value.toString();
			}
		}
		return null;
	}

	private static String valueOf(net.sf.jsqlparser.expression.Expression n, JSONObject record) throws ConfigException {
		if (n instanceof Column) {
			return field(record, ((Column) n).getUnquotedColumnName());
		}
		// Non-column operands must be literals, because getValue throws 1064 for anything else,
		// such as a + 1.
		return of(n).getValue().asString(null);
	}

	/**
	 * Compares as doubles when both parse, so "10" is above "9". Otherwise it compares
	 * case-insensitively as text, where "10" sorts before "9".
	 */
	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}
}
