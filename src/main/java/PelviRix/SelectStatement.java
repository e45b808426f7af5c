/*
 * Turns a parsed plain SELECT into a table, WHERE clause, row limit, selected fields and output
 * labels. fromTable runs inside the super call, so joins, ORDER BY, GROUP BY, DISTINCT, OFFSET and
 * non-table sources fail before anything else is read. For "SELECT sid AS id, * FROM calls LIMIT
 * 5" the fields are sid and *, the labels are id and *, and the limit is 5.
 */
package PelviRix;

import java.util.Vector;
import net.sf.jsqlparser.expression.UserVariable;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectStatement extends SqlStatement {
	/**
	 * -1 means no limit, and an unparseable LIMIT or TOP count also leaves -1.
	 */
	private int limit = -1;
	private Vector<String> fields = new Vector<String>();
	private Vector<String> labels = new Vector<String>();

	SelectStatement(PlainSelect select) throws ConfigException {
		super(StatementType.SELECT, fromTable(select), select.getWhere());
		if (select.getLimit() != null && select.getLimit().getRowCount() != null) {
			this.limit = StringUtil.parseInt(select.getLimit().getRowCount().toString(), -1);
		} else if (select.getTop() != null) {
			this.limit = StringUtil.parseInt(select.getTop().getExpression().toString(), -1);
		}
		for (SelectItem<?> item : select.getSelectItems()) {
			String field;
			if (item.getExpression() instanceof AllColumns) {
				field = "*";
			} else if (item.getExpression() instanceof Column) {
				field = ((Column) item.getExpression()).getUnquotedColumnName();
			} else if (item.getExpression() instanceof UserVariable && ((UserVariable) item.getExpression()).isDoubleAdd()) {
				field = "@@" + ((UserVariable) item.getExpression()).getName();
			} else {
				throw ErrorFactory.createError(1064, "Only columns, * and @@variables can be selected: {0}", item.toString());
			}
			this.fields.add(field);
			// Without an alias, the label repeats the field, so labels and fields stay the same
			// length and index-aligned.
			this.labels.add(item.getAlias() == null ? field : item.getAlias().getUnquotedName());
		}
	}

	private static Table fromTable(PlainSelect select) throws ConfigException {
		if (select.getJoins() != null || select.getOrderByElements() != null || select.getGroupBy() != null || select.getDistinct() != null || select.getOffset() != null || (select.getLimit() != null && select.getLimit().getOffset() != null)) {
			throw ErrorFactory.createError(1064, "Joins, ORDER BY, GROUP BY, DISTINCT and OFFSET are not supported: {0}", select.toString());
		}
		if (select.getFromItem() == null || select.getFromItem() instanceof Table) {
			// A SELECT with no FROM, such as SELECT @@version, yields a null table.
			return (Table) select.getFromItem();
		}
		throw ErrorFactory.createError(1064, "Only a single table can be queried: {0}", select.getFromItem().toString());
	}

	public int getLimit() {
		return this.limit;
	}

	public Vector<String> getFields() {
		return this.fields;
	}

	public Vector<String> getLabels() {
		return this.labels;
	}
}
