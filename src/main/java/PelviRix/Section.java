/*
 * Holds one INI section's key/value lines in the order they were added. Keys compare
 * case-insensitively, and getString returns the last duplicate.
 */
package PelviRix;

import java.util.Vector;

public class Section {
	private String name;
	private Vector<String[]> entries = new Vector<String[]>();

	public Section(String name) {
		this.name = name;
	}

	public void addLine(String line) {
		// The comment test looks at the untrimmed line, so " ;x" is stored as a key.
		if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
			return;
		}
		int eq = line.indexOf('=');
		if (eq < 0) {
			this.entries.add(new String[] { line, "" });
		} else {
			// Splits at the first '=', so "a=b=c" gives key a and value b=c. A line without '='
			// becomes a key with an empty value.
			this.entries.add(new String[] { line.substring(0, eq).trim(), Ini.unescape(line.substring(eq + 1).trim()) });
		}
	}

	public Vector<String> getValues(String key) {
		Vector<String> values = new Vector<String>();
		for (int i = 0; i < this.entries.size(); i++) {
			String[] entry = this.entries.get(i);
			// A null key returns each distinct key once, in first-seen order, in the spelling of
			// its first occurrence.
			if (key == null) {
				boolean seen = false;
				for (int j = 0; j < values.size(); j++) {
					seen = seen || values.get(j).equalsIgnoreCase(entry[0]);
				}
				if (!seen) {
					values.add(entry[0]);
				}
			} else if (entry[0].equalsIgnoreCase(key)) {
				values.add(entry[1]);
			}
		}
		return values;
	}

	public String getString(String key) {
		Vector<String> values = getValues(key);
		return values.size() == 0 ? null : values.get(values.size() - 1);
	}
}
