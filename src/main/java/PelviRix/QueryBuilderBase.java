/*
 * Splits a parsed WHERE condition into parts a subclass can apply as URL filters and parts kept
 * for later. With boolExpressions set, processWhere recurses through AND nodes. It passes column
 * conditions and column-to-literal comparisons to the abstract handlers and queues everything else
 * as pending clauses. buildPath then picks the URL template whose {name} placeholders are all
 * filled by filters, preferring the most placeholders. It substitutes their values and can append
 * the other filters as a sorted query string.
 */
package PelviRix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;

public abstract class QueryBuilderBase {
	/**
	 * Filters collected by the subclass; the path and query builders read only the values.
	 */
	protected Hashtable<String, UrlParameter> filters = new Hashtable<String, UrlParameter>();
	protected Hashtable<String, SqlValue> filterValues = new Hashtable<String, SqlValue>();
	/**
	 * Conditions processWhere could not pass to a subclass, in the order met.
	 */
	protected Vector<PendingClause> whereClauses = new Vector<PendingClause>();
	protected TableInfo settings;
	protected SqlStatement statement;

	public QueryBuilderBase(SqlStatement statement, TableInfo table) {
		this.statement = statement;
		this.settings = table;
	}

	public abstract boolean handleComparison(ComparisonOperator operator, SqlValue sv, SqlValue value, boolean boolExpressions, Expression expr) throws ConfigException;

	protected abstract boolean handleCondition(ConditionExpression emptyValueExpr, boolean boolExpressions) throws ConfigException;

	public Vector<PendingClause> getWhereClauses() {
		return this.whereClauses;
	}

	/**
	 * Returns true only when every part was handled; a null expression counts as handled, and a
	 * queued part gives false. When columns is not null, all collected filters are added to it
	 * afterwards.
	 */
	public boolean processWhere(Expression expr, ArrayList<UrlParameter> columns, boolean boolExpressions) throws ConfigException {
		boolean handled = false;
		net.sf.jsqlparser.expression.Expression node = expr == null ? null : expr.getNode();
		ComparisonOperator operator = ComparisonOperator.of(node);
		String text = null;
		// The right side becomes text: the whole list as written for IN, or the literal's string
		// value for other comparisons. A column on the right leaves text null, so that comparison
		// is queued.
		if (operator == ComparisonOperator.IN) {
			text = ((net.sf.jsqlparser.expression.operators.relational.InExpression) node).getRightExpression().toString();
		} else if (operator != null && !(((BinaryExpression) node).getRightExpression() instanceof net.sf.jsqlparser.schema.Column)) {
			text = Expression.of(((BinaryExpression) node).getRightExpression()).getValue().asString(null);
		}
		if (node == null) {
			handled = true;
		} else if (boolExpressions && node instanceof AndExpression) {
			boolean left = processWhere(Expression.of(((AndExpression) node).getLeftExpression()), null, true);
			// The right side is processed before the result is combined with the left, so it runs
			// even when the left was not handled.
			handled = processWhere(Expression.of(((AndExpression) node).getRightExpression()), null, true) && left;
		} else if (expr instanceof ConditionExpression && expr.getColumnName() != null) {
			handled = handleCondition((ConditionExpression) expr, boolExpressions);
		} else if (text != null && expr.getColumnName() != null) {
			// The column's metadata comes from the table settings by the expression's column name.
			handled = handleComparison(operator, new SqlValue(expr.getColumnName(), this.settings.getColumn(expr.getColumnName())), new SqlValue(text, null), boolExpressions, expr);
		} else {
			this.whereClauses.add(new PendingClause(expr, ClauseType.Where));
		}
		if (columns != null) {
			columns.addAll(this.filters.values());
		}
		return handled;
	}

	/**
	 * Lists placeholder names between braces in order; for example, "/users/{id}/posts/{post}"
	 * gives id and post. Scanning stops at a { with no } after it.
	 */
	public static Vector<String> templateParameters(String template) {
		Vector<String> names = new Vector<String>();
		int open = template.indexOf('{');
		while (open >= 0 && template.indexOf('}', open) > open) {
			names.add(template.substring(open + 1, template.indexOf('}', open)));
			open = template.indexOf('{', open + 1);
		}
		return names;
	}

	/**
	 * Picks the template with the most placeholders that filters all cover, the earlier template
	 * winning a tie; for example, "/u" and "/u/{id}" with an id filter give "/u/{id}". With no
	 * full match it either throws, naming a missing placeholder, or falls back to the first
	 * template and leaves its unfilled placeholders as written.
	 */
	protected String buildPath(Hashtable<String, UrlParameter> filters, String[] templates, boolean encodeValues, boolean appendQueryString, boolean ignoreCase, boolean keepPathFilters, boolean failOnMissing) throws ConfigException {
		String best = null;
		int bestCount = -1;
		String missing = null;
		for (int i = 0; i < templates.length; i++) {
			Vector<String> names = templateParameters(templates[i]);
			String absent = null;
			// Walking backwards leaves absent at the first missing name in template order.
			for (int j = names.size() - 1; j >= 0; j--) {
				if (findFilter(filters, names.get(j), ignoreCase) == null) {
					absent = names.get(j);
				}
			}
			if (absent == null && names.size() > bestCount) {
				best = templates[i];
				bestCount = names.size();
			} else if (absent != null && missing == null) {
				// Only the first incomplete template sets the name reported in the error.
				missing = absent;
			}
		}
		if (best == null) {
			if (failOnMissing) {
				throw ErrorFactory.createError(1048, "A value for the column {0} is required.", missing);
			}
			best = templates[0];
		}
		Vector<UrlParameter> used = new Vector<UrlParameter>();
		StringBuilder path = new StringBuilder(best);
		Vector<String> names = templateParameters(best);
		for (int i = 0; i < names.size(); i++) {
			UrlParameter param = findFilter(filters, names.get(i), ignoreCase);
			if (param != null) {
				used.add(param);
				// A name listed twice is searched again on its second pass, so repeated
				// placeholders are all filled.
				int open = path.indexOf("{" + names.get(i) + "}");
				// The braces add 2 to the replaced length.
				path.replace(open, open + names.get(i).length() + 2, encodeValues ? encode(param.getValue()) : param.getValue());
			}
		}
		if (appendQueryString) {
			// keepPathFilters decides whether filters already placed in the path are repeated in
			// the query string.
			path.append(buildQueryString(filters, used, keepPathFilters));
		}
		return path.toString();
	}

	/**
	 * Encodes each filter as name=value and skips those in used unless includeUsed is set. It
	 * sorts the pairs so the output does not depend on Hashtable order and returns an empty string
	 * when none are left.
	 */
	protected String buildQueryString(Hashtable<String, UrlParameter> filters, Vector<UrlParameter> used, boolean includeUsed) {
		Vector<String> pairs = new Vector<String>();
		for (UrlParameter param : filters.values()) {
			if (includeUsed || used == null || !used.contains(param)) {
				pairs.add(encode(param.getName()) + "=" + encode(param.getValue()));
			}
		}
		Collections.sort(pairs);
		return pairs.size() == 0 ? "" : "?" + String.join("&", pairs);
	}

	/**
	 * Returns the first match in Hashtable iteration order, which is unspecified when ignoreCase
	 * is set and names differ only in case.
	 */
	private static UrlParameter findFilter(Hashtable<String, UrlParameter> filters, String name, boolean ignoreCase) {
		for (UrlParameter param : filters.values()) {
			if (ignoreCase ? param.getName().equalsIgnoreCase(name) : param.getName().equals(name)) {
				return param;
			}
		}
		return null;
	}

	private static String encode(String value) {
		// URLEncoder turns spaces into +, which this replaces with %20 for use in paths; a literal
		// + is already encoded as %2B and is unaffected.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
