/*
 * Tracks whether table metadata is cached; clear marks it empty again.
 */
package PelviRix;

class MetadataCache {
	public CacheStatus tablesStatus = CacheStatus.Empty;

	public void clear() {
		this.tablesStatus = CacheStatus.Empty;
	}
}
