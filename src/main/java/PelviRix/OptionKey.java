/*
 * Key type for looking up evaluation options; it has no members.
 */
package PelviRix;

public final class OptionKey {
}
