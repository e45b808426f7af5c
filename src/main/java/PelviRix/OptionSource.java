/*
 * Lookup of option values by key.
 */
package PelviRix;

public interface OptionSource {
	Object getOption(OptionKey key);
}
