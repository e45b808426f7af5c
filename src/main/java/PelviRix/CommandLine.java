/*
 * Records the options a parse found and their values. Lookups go through the option set, so the
 * long and the short name reach the same entry.
 */
package PelviRix;

import java.util.Hashtable;

public class CommandLine {
	private OptionSet options;
	private Hashtable<OptionBuilder, String> values = new Hashtable<OptionBuilder, String>();

	CommandLine(OptionSet options) {
		this.options = options;
	}

	void put(OptionBuilder option, String value) {
		// Stored as empty because Hashtable cannot hold null, so a flag given without a value
		// reads back as empty, not null.
		this.values.put(option, value == null ? "" : value);
	}

	public boolean hasOption(String name) {
		OptionBuilder option = this.options.find(name);
		return option != null && this.values.containsKey(option);
	}

	public String getOptionValue(String name) {
		OptionBuilder option = this.options.find(name);
		return option == null ? null : this.values.get(option);
	}
}
