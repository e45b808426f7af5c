/*
 * Kind tags for a TypedValue payload: absent, textual or numeric.
 */
package PelviRix;

public enum ValueType {
	NULL,
	STRING,
	NUMBER
}
