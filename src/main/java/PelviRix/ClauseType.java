/*
 * Kinds of deferred query clause; only WHERE exists.
 */
package PelviRix;

public enum ClauseType {
	Where
}
