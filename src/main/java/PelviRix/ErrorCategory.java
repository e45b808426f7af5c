/*
 * Error categories for created exceptions; only SQL exists.
 */
package PelviRix;

public enum ErrorCategory {
	SQL
}
