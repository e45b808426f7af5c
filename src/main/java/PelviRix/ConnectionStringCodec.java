/*
 * Rebuilds a connection string from its decoded key/value pairs, ending each pair with a
 * semicolon. A value that contains a semicolon or starts with a quote is wrapped in double quotes,
 * with its inner double quotes doubled.
 */
package PelviRix;

import java.util.Vector;

public class ConnectionStringCodec {
	public static String encode(String connectionString) {
		StringBuilder encoded = new StringBuilder();
		Vector<String[]> pairs = ValueDecoder.pairs(connectionString);
		for (int i = 0; i < pairs.size(); i++) {
			String value = pairs.get(i)[1];
			if (value.indexOf(';') >= 0 || value.startsWith("\"") || value.startsWith("'")) {
				value = "\"" + value.replace("\"", "\"\"") + "\"";
			}
			encoded.append(pairs.get(i)[0]).append('=').append(value).append(';');
		}
		return encoded.toString();
	}
}
