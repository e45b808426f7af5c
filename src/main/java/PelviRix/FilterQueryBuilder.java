/*
 * Turns a parsed SQL statement on a table into a REST URL, plus body parameters kept in params.
 * buildQuery branches on the statement type. SELECT sets a page size and walks the WHERE clause.
 * UPDATE and DELETE walk the WHERE clause and collect the assigned columns. INSERT collects column
 * values and checks that required columns are present. During the WHERE walk, handleComparison
 * turns comparisons on columns marked filterable into URL filters and queues every other
 * comparison in whereClauses. buildUrl then builds the URL from operation templates in settings,
 * the account sid and the collected filters.
 */
package PelviRix;

import java.util.ArrayList;
import java.util.Hashtable;

public class FilterQueryBuilder extends QueryBuilderBase {
	/**
	 * Body values keyed by column name, lowercased or passed through StringUtil.toKey. It also
	 * receives rewritten LIKE patterns.
	 */
	private Hashtable params = new Hashtable();
	private String accountSid = "";

	private SqlStatement request = null;
	private StatementType operation;
	private TableInfo table = null;
	private String resourceName;
	/**
	 * Raised when a key column is compared with EQUAL. Reset at the start of each SELECT build.
	 */
	private boolean hasEqualFilter = false;
	/**
	 * Raised by processWhere once a Category value is found for IncomingPhoneNumbers. After that,
	 * comparisons on Sid are no longer sent as URL filters.
	 */
	private boolean hasIncomingNumberFilter = false;
	/**
	 * Starts at 1000. It can be replaced by the other:supportedPageSize setting and lowered to the
	 * statement's LIMIT.
	 */
	private int pageSize = 1000;

	public boolean isEqualFilter() {
		return this.hasEqualFilter;
	}

	public void setAccountSid(String sid) {
		this.accountSid = sid;
	}

	public FilterQueryBuilder(SqlStatement request, TableInfo table, StatementType operation) {
		super(request, table);
		this.request = request;
		this.table = table;
		this.operation = operation;
	}

	/**
	 * Returns true when the comparison was consumed as URL filters. Returns false when it was
	 * queued as a pending where clause instead.
	 */
	@Override
	public boolean handleComparison(ComparisonOperator operator, SqlValue sv, SqlValue value, boolean boolExpressions, Expression expr) throws ConfigException {
		String sval = value.text;
		ColumnInfo tc = sv.column;
		String expression = "";

		boolean urlfilterable = StringUtil.toBoolean(tc.getProperty("other:filterable"), false);
		// Once the Category filter is active, Sid is handled as if it were not filterable and
		// drops to the fallback at the end.
		if (this.hasIncomingNumberFilter && StringUtil.equalsIgnoreCase(tc.getName(), "Sid")) {
			urlfilterable = false;
		}

		if (urlfilterable) {
			if (ValueDecoder.supportsOperator(tc.getProperty("other:supportedoperators"), operator)) {
				int dataType = tc.getDataType();
				if (tc.isKey() && operator == ComparisonOperator.EQUAL) {
					this.hasEqualFilter = true;
				}
				String urlName = propertyOrName(tc, "other:urlname");

				// No return follows here, so a CONTAINS comparison still runs through the date and
				// EQUAL checks below.
				if (operator == ComparisonOperator.CONTAINS) {
					filters.put(urlName, new UrlParameter(urlName, sval));
				}

				if (dataType == java.sql.Types.DATE || dataType == java.sql.Types.TIMESTAMP) {
					boolean withTime = dataType == java.sql.Types.TIMESTAMP;
					String oper = "";
					if (operator == ComparisonOperator.BIGGER_EQUAL || operator == ComparisonOperator.BIGGER) {
						oper = ">";
					} else if (operator == ComparisonOperator.SMALLER_EQUAL || operator == ComparisonOperator.SMALLER) {
						oper = "<";
					}

					// With other:handleDateFilter, lower bounds go under other:sturlname and upper
					// bounds under other:lturlname. SMALLER_EQUAL moves the upper bound one day
					// later. EQUAL on day D gives a range from D to D plus one day.
					if (StringUtil.toBoolean(tc.getProperty("other:handleDateFilter"), false)) {
						expression = "";
						if (operator == ComparisonOperator.BIGGER_EQUAL || operator == ComparisonOperator.BIGGER) {
							String date = DateTimeValue.parse(sval, false, true).format("yyyy-MM-dd'T'HH:mm:sszzzz");
							filters.put(propertyOrName(tc, "other:sturlname"), new UrlParameter(tc.getProperty("other:sturlname"), date, operator, tc));
						} else if (operator == ComparisonOperator.SMALLER_EQUAL || operator == ComparisonOperator.SMALLER) {
							DateTimeValue cal = DateTimeValue.parse(sval, false, true);
							if (operator == ComparisonOperator.SMALLER_EQUAL) {
								cal.addDays(1);
							}
							filters.put(propertyOrName(tc, "other:lturlname"), new UrlParameter(tc.getProperty("other:lturlname"), cal.format("yyyy-MM-dd'T'HH:mm:sszzzz"), operator, tc));
						} else if (operator == ComparisonOperator.EQUAL) {
							DateTimeValue day = DateTimeValue.parse(sval, false, true);
							filters.put(propertyOrName(tc, "other:sturlname"), new UrlParameter(tc.getProperty("other:sturlname"), day.format("yyyy-MM-dd'T'HH:mm:sszzzz"), operator, tc));
							day.addDays(1);
							filters.put(propertyOrName(tc, "other:lturlname"), new UrlParameter(tc.getProperty("other:lturlname"), day.format("yyyy-MM-dd'T'HH:mm:sszzzz"), operator, tc));
						}
					} else {
						if (withTime) {
							expression = DateTimeValue.parse(sval, false, true).format("yyyy-MM-dd'T'HH:mm:sszzzz");
						} else {
							expression = DateTimeValue.parse(sval, false, true).format("yyyy-MM-dd");
						}
						// The key is urlName plus the normalized operator symbol rather than
						// urlName alone. For EQUAL, oper stays empty.
						filters.put(urlName + StringUtil.normalize(oper), new UrlParameter(urlName, expression, operator, tc));
					}
				} else if (operator == ComparisonOperator.EQUAL) {
					// Besides the URL filter, the raw SqlValue is kept in filterValues under the
					// lowercased column name.
					filters.put(urlName, new UrlParameter(urlName, sval));
					filterValues.put(tc.getName().toLowerCase(), value);
				}

				return true;
			} else if (operator == ComparisonOperator.LIKE && StringUtil.equalsIgnoreCase(tc.getTableName(), "AvailablePhoneNumbers") && !sval.contains("%")) {
				String urlName = propertyOrName(tc, "other:urlname");
				filters.put(urlName, new UrlParameter(urlName, StringUtil.replace(sval, "_", "*")));
				this.params.put(tc.getName().toLowerCase(), StringUtil.replace(sval, "_", "*"));
				return true;
			} else if (operator == ComparisonOperator.IN) {
				// For IN on a filterable column, only the operand of the IN expression is queued,
				// not the whole expression.
				whereClauses.add(new PendingClause(((InExpression)expr).getOperand(), ClauseType.Where));
				return false;
			}
		}

		// Columns that are not filterable, and unsupported operators, are kept as a where clause
		// on the whole expression.
		whereClauses.add(new PendingClause(expr, ClauseType.Where));
		return false;
	}

	@Override
	protected boolean handleCondition(ConditionExpression emptyValueExpr, boolean boolExpressions) throws ConfigException {
		whereClauses.add(new PendingClause(emptyValueExpr.getOperand(), ClauseType.Where));
		return false;
	}

	public String buildQuery() throws ConfigException {
		// Set before branching because buildUrl reads resourceName. Statement types not listed
		// below yield an empty string.
		this.resourceName = request.getTableName().toLowerCase();

		if (operation == StatementType.DELETE) {
			return buildUpdateQuery();
		} else if (operation == StatementType.SELECT) {
			return buildSelectQuery();
		} else if (operation == StatementType.INSERT) {
			return buildInsertQuery();
		} else if (operation == StatementType.UPDATE) {
			return buildUpdateQuery();
		} else {
			return "";
		}
	}

	/**
	 * Templates come from the setting "other:" plus the operation name, split on ";". The
	 * account-scoped prefix, or the shorter prefix for the accounts resource, is put in front of
	 * buildPath's result only when other:appendBasicUrl is true. With no templates, SELECT gets
	 * the resource name plus a query string built from filters, and other operations get the bare
	 * resource name.
	 */
	private String buildUrl() throws ConfigException {
		String op = ValueDecoder.operationName(operation);
		String templates = this.settings.getProperty("other:" + op);
		String[] paths = StringUtil.split(templates, ";");

		String url;

		if (paths.length > 0) {
			url = "2010-04-01/Accounts/" + this.accountSid + "/";
			if (StringUtil.equalsIgnoreCase(this.resourceName, "accounts")) {
				url = "2010-04-01/";
			}
			if (StringUtil.toBoolean(settings.getProperty("other:appendBasicUrl"), false))
				url = url + buildPath(this.filters, paths, true, true, true, false, true);
			else
				url = buildPath(this.filters, paths, true, true, true, false, true);

		} else if (this.operation == StatementType.SELECT) {
			url = this.resourceName + buildQueryString(this.filters, null, false);
		} else {
			url = this.resourceName;
		}
		return url;
	}

	/**
	 * Columns flagged other:pathparams become URL filters and the rest go to params. Afterwards,
	 * every column marked required must be present in one of the two maps. All missing names are
	 * joined with ", " into a single error.
	 */
	private String buildInsertQuery() throws ConfigException {
		ColumnList<ColumnAssignment> cols = this.request.getColumns();
		StringBuilder missingRequiredColumns = new StringBuilder();
		for (ColumnAssignment col : cols) {
			if (StringUtil.toBoolean(this.table.getColumnProperty(col.getName(), "other:pathparams"), false))
				this.filters.put(StringUtil.toKey(col.getName()), new UrlParameter(col.getName(), col.getValueExpression().getValue().asString("")));
			else {
				this.params.put(StringUtil.toKey(col.getName()), col.getValueExpression().getValue().asString(""));
			}
		}

		for (ColumnInfo tc : this.table.getColumns()) {
			String name = StringUtil.toKey(tc.getName());
			if ((StringUtil.toBoolean(tc.getProperty("required"), false) && (!this.filters.containsKey(name))) && (!this.params.containsKey(name))) {
				if (missingRequiredColumns.length() > 0) {
					missingRequiredColumns.append(", ");
				}
				missingRequiredColumns.append(name);
			}
		}

		if (missingRequiredColumns.length() > 0) {
			throw ErrorFactory.create(393218, ErrorCategory.SQL, "Column {0} is required", missingRequiredColumns.toString());
		}

		return buildUrl();
	}

	/**
	 * Also serves DELETE. WHERE filters are gathered first, then any assigned column values are
	 * stored in params under lowercased names.
	 */
	private String buildUpdateQuery() throws ConfigException {
		processWhere(this.request.getWhere(), null, true);

		ColumnList<ColumnAssignment> cols = this.request.getColumns();
		for (ColumnAssignment col : cols) {
			params.put(col.getName().toLowerCase(), col.getValueExpression().getValue().asString(""));
		}

		return buildUrl();
	}

	/**
	 * With a supported page size of 50 and LIMIT 20, PageSize becomes 20. A LIMIT of 0 or above 50
	 * leaves 50. A value outside 1 to 1000 throws. The lowered value is written back to the field.
	 */
	private String buildSelectQuery() throws ConfigException {
		this.hasEqualFilter = false;
		int resultsLimit = ((SelectStatement) this.request).getLimit();
		if (!StringUtil.isEmpty(settings.getProperty("other:supportedPageSize"))) {
			pageSize = StringUtil.parseInt(settings.getProperty("other:supportedPageSize"), pageSize);
		}
		if ((1 <= pageSize) && (pageSize <= 1000)) {
			if ((0 < resultsLimit) && (resultsLimit <= pageSize)) {
				pageSize = resultsLimit;
			}
			this.filters.put("PageSize", new UrlParameter("PageSize", StringUtil.intToString(pageSize)));
		} else {
			throw ErrorFactory.createError(327683, "PageSize must be between 1 and 1000. Specified value: {0}.", StringUtil.intToString(pageSize));
		}

		if (this.request.getWhere() != null) {
			processWhere(this.request.getWhere(), null, true);
		}

		return buildUrl();
	}

	/**
	 * Returns the column's property when it is non-empty, otherwise the column name.
	 */
	private String propertyOrName(ColumnInfo tc, String param) throws ConfigException {
		if (!StringUtil.isEmpty(tc.getProperty(param))) {
			return tc.getProperty(param);
		}
		return tc.getName();
	}

	/**
	 * Returns the live table, so changes made by the caller show up here.
	 */
	public Hashtable getParams() {
		return this.params;
	}

	@Override
	public boolean processWhere(Expression expr, ArrayList<UrlParameter> columns, boolean asteriskOrder) throws ConfigException {
		// The flag is raised before delegating, so it is already in place for any comparison
		// handled during this walk.
		if (StringUtil.equalsIgnoreCase(request.getTableName(), "IncomingPhoneNumbers") && (!hasIncomingNumberFilter) && (!StringUtil.isEmpty(ValueDecoder.findColumnValue(expr, "Category")))) {
			hasIncomingNumberFilter = true;
		}
		return super.processWhere(expr, columns, asteriskOrder);
	}

	/**
	 * Replaced at SELECT time when other:supportedPageSize is non-empty.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

}
