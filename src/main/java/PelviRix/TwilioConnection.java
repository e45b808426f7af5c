/*
 * Runs parsed statements against Twilio's REST API. execute finds the table and checks that it
 * allows the operation. It then gets the URL and any leftover WHERE clauses from
 * FilterQueryBuilder. select pages through GET requests, and INSERT, UPDATE and DELETE send POST
 * or DELETE requests through request. Leftover clauses are checked per record with
 * Expression.matches. Results go into the caller's rows, header first.
 */
package PelviRix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwilioConnection {
	private Hashtable<String, String> properties;
	private int timeout;

	public TwilioConnection(String connectionString, int timeout) {
		this.properties = ValueDecoder.decode(connectionString);
		this.timeout = timeout;
	}

	/**
	 * Property names match ignoring case, and a missing one gives null.
	 */
	private String property(String name) {
		for (String key : this.properties.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return this.properties.get(key);
			}
		}
		return null;
	}

	private String root(TableInfo table) {
		String url = property("URL");
		if (!StringUtil.isBlank(url)) {
			return url.endsWith("/") ? url : url + "/";
		}
		String subdomain = table == null ? null : table.getProperty("other:subdomain");
		return "https://" + (subdomain == null ? "api" : subdomain) + ".twilio.com/";
	}

	public JSONObject request(String method, String url, Hashtable params) throws ConfigException {
		try {
			HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(this.timeout * 1000);
			conn.setReadTimeout(this.timeout * 1000);
			String credentials = property("AccountSid") + ":" + property("AuthToken");
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			if (params != null) {
				StringBuilder form = new StringBuilder();
				for (Object key : params.keySet()) {
					// Keys and values are URL-encoded in UTF-8 and joined with & in the
					// Hashtable's iteration order.
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key.toString(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(params.get(key).toString(), StandardCharsets.UTF_8));
				}
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			// Responses of 400 and above are read from the error stream, and a null stream gives
			// an empty body.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = in == null ? "" : StringUtil.decode(StringUtil.readAll(in), "UTF-8");
			if (status >= 400) {
				// A JSON body contributes its message field. The HTTP status becomes the error
				// code that execute tests for 404.
				String message = body.startsWith("{") ? new JSONObject(body).optString("message", body) : body;
				throw ErrorFactory.createError(status, "Twilio refused {0} {1}: HTTP {2} {3}", method, url, "" + status, message);
			}
			// A blank body returns null.
			return body.trim().length() == 0 ? null : new JSONObject(body);
		} catch (java.io.IOException e) {
			throw ErrorFactory.wrap(e, new ErrorMessage("Can't reach Twilio at " + url + ": " + StringUtil.describe(e)));
		}
	}

	public void testConnection() throws ConfigException {
		request("GET", root(null) + "2010-04-01/Accounts/" + property("AccountSid") + ".json", null);
	}

	public int execute(SqlStatement statement, Vector<String[]> rows) throws ConfigException {
		TableInfo table = TableInfo.find(statement.getTableName());
		String operation = ValueDecoder.operationName(statement.getType());
		if (table.getProperty("other:" + operation) == null) {
			throw ErrorFactory.createError(1036, "Table '{0}' doesn't support {1}", table.getName(), operation.toUpperCase());
		}
		FilterQueryBuilder builder = new FilterQueryBuilder(statement, table, statement.getType());
		builder.setAccountSid(property("AccountSid"));
		String url = root(table) + builder.buildQuery();
		Vector<PendingClause> clauses = builder.getWhereClauses();
		try {
			if (statement.getType() == StatementType.SELECT) {
				return select((SelectStatement) statement, table, url, clauses, rows);
			} else if (statement.getType() == StatementType.INSERT) {
				request("POST", url, form(statement, builder.getParams()));
			} else {
				// With local clauses, the record is fetched first, and nothing is written when it
				// fails any clause.
				if (clauses.size() > 0 && !matches(clauses, request("GET", url, null))) {
					return 0;
				}
				request(statement.getType() == StatementType.UPDATE ? "POST" : "DELETE", url, statement.getType() == StatementType.UPDATE ? form(statement, builder.getParams()) : null);
			}
			return 1;
		} catch (ConfigException e) {
			// A 404 outside INSERT counts as no rows, and a SELECT still gets its header row.
			if (e.getCode() == 404 && statement.getType() != StatementType.INSERT) {
				if (statement instanceof SelectStatement) {
					rows.add(header((SelectStatement) statement, table, new Vector<JSONObject>()));
				}
				return 0;
			}
			throw e;
		}
	}

	private static Hashtable<String, String> form(SqlStatement statement, Hashtable params) {
		Hashtable<String, String> form = new Hashtable<String, String>();
		for (ColumnAssignment col : statement.getColumns()) {
			// Sends only assigned columns whose trimmed, lower-cased name is among the params,
			// keyed by the column name as written.
			if (params.containsKey(StringUtil.toKey(col.getName()))) {
				form.put(col.getName(), params.get(StringUtil.toKey(col.getName())).toString());
			}
		}
		return form;
	}

	private int select(SelectStatement statement, TableInfo table, String url, Vector<PendingClause> clauses, Vector<String[]> rows) throws ConfigException {
		int limit = statement.getLimit();
		Vector<JSONObject> records = new Vector<JSONObject>();
		while (url != null && (limit < 0 || records.size() < limit)) {
			JSONObject page = request("GET", url, null);
			JSONArray list = null;
			url = null;
			// A page with meta or next_page_uri is a list. Its records are the first JSONArray met
			// while iterating its keys, and any other page is one record. A next_page_uri loses
			// its leading slash and is appended to root, while meta's next_page_url is used as is.
			if (page.has("meta") || page.has("next_page_uri")) {
				for (String key : page.keySet()) {
					if (list == null && page.get(key) instanceof JSONArray) {
						list = page.getJSONArray(key);
					}
				}
				if (!page.optString("next_page_uri").isEmpty()) {
					url = root(table) + page.getString("next_page_uri").substring(1);
				} else if (page.optJSONObject("meta") != null && !page.getJSONObject("meta").optString("next_page_url").isEmpty()) {
					url = page.getJSONObject("meta").getString("next_page_url");
				}
			} else {
				list = new JSONArray().put(page);
			}
			// Records failing a clause are skipped and don't count toward the limit.
			for (int i = 0; list != null && i < list.length() && (limit < 0 || records.size() < limit); i++) {
				if (matches(clauses, list.getJSONObject(i))) {
					records.add(list.getJSONObject(i));
				}
			}
		}
		String[] names = header(statement, table, records);
		rows.add(names);
		for (int i = 0; i < records.size(); i++) {
			String[] row = new String[names.length];
			for (int j = 0; j < names.length; j++) {
				// With *, each header name is read from the record; otherwise the j-th selected
				// field is read under its label.
				row[j] = Expression.field(records.get(i), statement.getFields().contains("*") ? names[j] : statement.getFields().get(j));
			}
			rows.add(row);
		}
		return records.size();
	}

	private static String[] header(SelectStatement statement, TableInfo table, Vector<JSONObject> records) {
		// Explicit fields give their labels. With *, the header is the sorted union of record
		// keys, so {sid, status} and {sid, to} give sid, status, to. With no records, the table's
		// columns are used.
		if (!statement.getFields().contains("*")) {
			return statement.getLabels().toArray(new String[0]);
		}
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < records.size(); i++) {
			Iterator<String> keys = records.get(i).keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!names.contains(key)) {
					names.add(key);
				}
			}
		}
		for (int i = 0; records.size() == 0 && i < table.getColumns().size(); i++) {
			names.add(table.getColumns().get(i).getName());
		}
		Collections.sort(names);
		return names.toArray(new String[0]);
	}

	private static boolean matches(Vector<PendingClause> clauses, JSONObject record) throws ConfigException {
		// Clauses are ANDed, and an empty list matches every record.
		for (int i = 0; i < clauses.size(); i++) {
			if (!clauses.get(i).getExpression().matches(record)) {
				return false;
			}
		}
		return true;
	}
}
