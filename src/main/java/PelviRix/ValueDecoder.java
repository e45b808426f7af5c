/*
 * Splits semicolon-separated key=value strings into a map, checks whether a comma-separated
 * operator list contains an operator, and pulls a column's value from an AND-chain of equalities.
 * decode relies on pairs for all parsing.
 */
package PelviRix;

import java.util.Hashtable;
import java.util.Vector;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;

public class ValueDecoder {
	/**
	 * A repeated key keeps its last value, since each put replaces the earlier entry; null input
	 * gives an empty table.
	 */
	public static Hashtable<String, String> decode(String connectionString) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		Vector<String[]> pairs = pairs(connectionString);
		for (int i = 0; i < pairs.size(); i++) {
			values.put(pairs.get(i)[0], pairs.get(i)[1]);
		}
		return values;
	}

	static Vector<String[]> pairs(String connectionString) {
		Vector<String[]> pairs = new Vector<String[]>();
		String s = connectionString == null ? "" : connectionString;
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			int semi = s.indexOf(';', i);
			// A segment with no '=' before the next ';' is skipped whole, e.g. the trailing "c" in
			// "a=1;c".
			if (eq < 0 || (semi >= 0 && semi < eq)) {
				i = semi < 0 ? s.length() : semi + 1;
				continue;
			}
			String key = s.substring(i, eq).trim();
			int start = eq + 1;
			while (start < s.length() && s.charAt(start) == ' ') {
				start++;
			}
			StringBuilder value = new StringBuilder();
			// When '=' ends the string, ';' acts as a sentinel, so the key gets an empty value.
			char quote = start < s.length() ? s.charAt(start) : ';';
			if (quote == '"' || quote == '\'') {
				i = start + 1;
				// A doubled quote is an escape: for b='x''y' the value is x'y; text after the
				// closing quote up to ';' is dropped.
				while (i < s.length() && (s.charAt(i) != quote || (i + 1 < s.length() && s.charAt(i + 1) == quote))) {
					value.append(s.charAt(i));
					i += s.charAt(i) == quote ? 2 : 1;
				}
				semi = s.indexOf(';', i);
			} else {
				semi = s.indexOf(';', start);
				value.append(s.substring(start, semi < 0 ? s.length() : semi).trim());
			}
			i = semi < 0 ? s.length() : semi + 1;
			// Empty keys, as in "=5", are parsed but not kept.
			if (key.length() > 0) {
				pairs.add(new String[] { key, value.toString() });
			}
		}
		return pairs;
	}

	public static boolean supportsOperator(String supportedOperators, ComparisonOperator operator) {
		String[] symbols = StringUtil.split(supportedOperators, ",");
		for (int i = 0; i < symbols.length; i++) {
			// Entries are trimmed and matched without regard to case.
			if (symbols[i].trim().equalsIgnoreCase(operator.getSymbol())) {
				return true;
			}
		}
		return false;
	}

	public static String operationName(StatementType type) {
		return type.name().toLowerCase();
	}

	public static String findColumnValue(Expression expr, String column) throws ConfigException {
		if (expr == null) {
			return null;
		}
		net.sf.jsqlparser.expression.Expression node = expr.getNode();
		// Only AND nodes are descended, left before right; the first matching equality wins, and
		// any other node type yields null.
		if (node instanceof AndExpression) {
			String left = findColumnValue(Expression.of(((AndExpression) node).getLeftExpression()), column);
			return left != null ? left : findColumnValue(Expression.of(((AndExpression) node).getRightExpression()), column);
		}
		if (node instanceof EqualsTo && column.equalsIgnoreCase(expr.getColumnName())) {
			return Expression.of(((EqualsTo) node).getRightExpression()).getValue().asString(null);
		}
		return null;
	}
}
