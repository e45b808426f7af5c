/*
 * Holds options in the order they were added and finds them by long or short name. add rejects an
 * option whose long or short name is already taken; a null name never clashes because find(null)
 * matches nothing.
 */
package PelviRix;

import java.util.Vector;

public class OptionSet {
	Vector<OptionBuilder> options = new Vector<OptionBuilder>();

	public void add(OptionBuilder option) throws ConfigException {
		if (find(option.longOpt) != null || find(option.shortOpt) != null) {
			throw new ConfigException(StringUtil.nameOf(this), "Duplicate option: " + option.longOpt);
		}
		this.options.add(option);
	}

	OptionBuilder find(String name) {
		for (int i = 0; i < this.options.size(); i++) {
			if (this.options.get(i).is(name)) {
				return this.options.get(i);
			}
		}
		return null;
	}
}
