/*
 * Describes one API-backed table from a schema row: its properties and the columns its operation
 * templates refer to. find looks up the row by name and builds a new instance on each call. The
 * constructor reads the row's property pairs, then derives columns from the select, insert, update
 * and delete templates.
 */
package PelviRix;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class TableInfo {
	private static final String[] operations = { "select", "insert", "update", "delete" };
	private Hashtable<String, String> properties = new Hashtable<String, String>();
	private Vector<ColumnInfo> columns = new Vector<ColumnInfo>();

	public TableInfo(String[] row) {
		// Reads key/value pairs starting at index 1, with keys lower-cased; index 0 is skipped and
		// an unpaired last element is ignored.
		for (int i = 1; i + 1 < row.length; i += 2) {
			this.properties.put(row[i].toLowerCase(), row[i + 1]);
		}
		// Templates for each operation are separated by ';'; every parameter they name becomes a
		// filterable column matched only with '=', created once even if several templates use it.
		for (int i = 0; i < operations.length; i++) {
			String[] templates = StringUtil.split(getProperty("other:" + operations[i]), ";");
			for (int j = 0; j < templates.length; j++) {
				Vector<String> names = QueryBuilderBase.templateParameters(templates[j]);
				for (int k = 0; k < names.size(); k++) {
					ColumnInfo column = findColumn(names.get(k));
					if (column == null) {
						column = new ColumnInfo(this, names.get(k));
						column.setProperty("other:filterable", "true");
						column.setProperty("other:supportedoperators", "=");
						column.setProperty("other:urlname", names.get(k));
						column.setProperty("other:pathparams", "true");
						this.columns.add(column);
					}
					// Only parameters of the insert templates (index 1 in operations) are marked
					// required.
					if (i == 1) {
						column.setProperty("required", "true");
					}
				}
			}
		}
	}

	public static TableInfo find(String tableName) throws ConfigException {
		List<String[]> rows = ApiSchema.forTwilio().getRows();
		for (int i = 0; i < rows.size(); i++) {
			// Matches the table name at index 2 of each schema row, ignoring case; a miss raises
			// error 1146.
			if (rows.get(i)[2].equalsIgnoreCase(tableName)) {
				return new TableInfo(rows.get(i));
			}
		}
		throw ErrorFactory.createError(1146, "Table '{0}' doesn't exist", tableName);
	}

	public String getName() {
		return getProperty("title");
	}

	public String getProperty(String property) {
		return this.properties.get(property.toLowerCase());
	}

	public Vector<ColumnInfo> getColumns() {
		return this.columns;
	}

	public ColumnInfo getColumn(String name) {
		ColumnInfo column = findColumn(name);
		// Never returns null: an unknown name gets a new column object that is not added to the
		// table's list.
		return column == null ? new ColumnInfo(this, name) : column;
	}

	public String getColumnProperty(String name, String property) {
		return getColumn(name).getProperty(property);
	}

	private ColumnInfo findColumn(String name) {
		for (int i = 0; i < this.columns.size(); i++) {
			if (this.columns.get(i).getName().equalsIgnoreCase(name)) {
				return this.columns.get(i);
			}
		}
		return null;
	}
}
