/*
 * Three fill states for a cache: nothing, part, or everything.
 */
package PelviRix;

enum CacheStatus {
	Empty,
	Partial,
	Full
}
