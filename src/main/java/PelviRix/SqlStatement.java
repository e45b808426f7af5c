/*
 * Turns SQL text into a small statement model: kind, unquoted table name, WHERE expression and
 * column assignments. parse hands the text to JSqlParser with square-bracket quoting enabled and
 * passes plain SELECTs on to SelectStatement. It builds INSERT, UPDATE and DELETE models directly.
 * Any other statement, and text that does not parse, raises error 1064.
 */
package PelviRix;

import java.util.List;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

public class SqlStatement {
	protected String tableName;
	protected Expression where;
	/**
	 * Column-to-expression assignments, filled only for INSERT and UPDATE.
	 */
	protected ColumnList<ColumnAssignment> columns = new ColumnList<ColumnAssignment>();
	private StatementType type;

	protected SqlStatement(StatementType type, Table table, net.sf.jsqlparser.expression.Expression where) {
		this.type = type;
		// The unquoted name is kept, so [Items] and Items give the same table name.
		this.tableName = table == null ? null : table.getUnquotedName();
		// The parser's expression is wrapped in the package's own Expression type; a statement
		// without WHERE leaves null.
		this.where = where == null ? null : Expression.of(where);
	}

	public static SqlStatement parse(String sql) throws ConfigException {
		Statement statement;
		try {
			statement = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
		} catch (JSQLParserException e) {
			throw ErrorFactory.createError(1064, "The statement can't be parsed: {0}", sql);
		}
		if (statement instanceof PlainSelect) {
			return new SelectStatement((PlainSelect) statement);
		} else if (statement instanceof Insert) {
			Insert insert = (Insert) statement;
			SqlStatement result = new SqlStatement(StatementType.INSERT, insert.getTable(), null);
			List values = insert.getValues() == null ? null : insert.getValues().getExpressions();
			// Only a single-row INSERT with an explicit column list is accepted: a multi-row
			// VALUES arrives as nested ExpressionLists and is rejected, as is any count mismatch,
			// e.g. INSERT INTO t (a, b) VALUES (1) gives 1136.
			if (insert.getColumns() == null || values == null || values.size() != insert.getColumns().size() || values.get(0) instanceof ExpressionList) {
				throw ErrorFactory.createError(1136, "Column count doesn't match value count: {0}", sql);
			}
			// Columns and values pair by position: INSERT INTO t (a, b) VALUES (1, 'x') assigns
			// a=1 and b='x'.
			for (int i = 0; i < values.size(); i++) {
				result.columns.add(new ColumnAssignment(insert.getColumns().get(i).getUnquotedColumnName(), Expression.of((net.sf.jsqlparser.expression.Expression) values.get(i))));
			}
			return result;
		} else if (statement instanceof Update) {
			Update update = (Update) statement;
			SqlStatement result = new SqlStatement(StatementType.UPDATE, update.getTable(), update.getWhere());
			// Every SET group is flattened into one assignment list in the order written.
			for (UpdateSet set : update.getUpdateSets()) {
				for (int i = 0; i < set.getColumns().size(); i++) {
					result.columns.add(new ColumnAssignment(((Column) set.getColumn(i)).getUnquotedColumnName(), Expression.of(set.getValue(i))));
				}
			}
			return result;
		} else if (statement instanceof Delete) {
			// DELETE records only its table and WHERE, and its column list stays empty.
			return new SqlStatement(StatementType.DELETE, ((Delete) statement).getTable(), ((Delete) statement).getWhere());
		}
		throw ErrorFactory.createError(1064, "The statement is not supported: {0}", sql);
	}

	public StatementType getType() {
		return this.type;
	}

	public String getTableName() {
		return this.tableName;
	}

	public Expression getWhere() {
		return this.where;
	}

	public ColumnList<ColumnAssignment> getColumns() {
		return this.columns;
	}
}
