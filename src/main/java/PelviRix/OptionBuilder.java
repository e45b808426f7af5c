/*
 * Describes one command-line option fluently: each setter returns the same object, and build hands
 * it back unchanged. An option matches a name equal to its long or its short form, and a null name
 * never matches.
 */
package PelviRix;

public class OptionBuilder {
	String longOpt;
	String shortOpt;
	String argName;
	String description;
	boolean hasArg;
	boolean optional;

	public OptionBuilder longOpt(String name) {
		this.longOpt = name;
		return this;
	}

	public OptionBuilder shortOpt(String name) {
		this.shortOpt = StringUtil.isEmpty(name) ? null : name;
		return this;
	}

	public OptionBuilder hasArg() {
		this.hasArg = true;
		return this;
	}

	public OptionBuilder argName(String name) {
		this.argName = name;
		return this;
	}

	public OptionBuilder optional() {
		this.optional = true;
		return this;
	}

	public OptionBuilder description(String text) {
		this.description = text;
		return this;
	}

	public OptionBuilder build() {
		return this;
	}

	boolean is(String name) {
		return name != null && (name.equals(this.longOpt) || name.equals(this.shortOpt));
	}
}
