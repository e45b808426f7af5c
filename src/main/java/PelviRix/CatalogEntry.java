/*
 * Caches metadata objects per MetadataKind, keyed by the normalized names joined as
 * "schema.table". put stores entries, and lookup and invalidate select them through the shared
 * matches helper. Every public method that touches the map is synchronized on the entry.
 */
package PelviRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

class CatalogEntry {
	private CatalogInfo info;
	private MetadataCache owner;
	private Hashtable<MetadataKind, LinkedHashMap<String, Object>> items = new Hashtable<MetadataKind, LinkedHashMap<String, Object>>();

	CatalogEntry(CatalogInfo info, MetadataCache owner) {
		this.info = info;
		this.owner = owner;
	}

	public Object getMetadata() {
		return this.info;
	}

	public synchronized void put(MetadataKind kind, String schemaName, String tableName, Object metadata) {
		if (!this.items.containsKey(kind)) {
			this.items.put(kind, new LinkedHashMap<String, Object>());
		}
		this.items.get(kind).put(CacheKeys.normalize(schemaName) + "." + CacheKeys.normalize(tableName), metadata);
	}

	/**
	 * Returns null when nothing of this kind was ever stored, and an empty list when the kind
	 * exists but no key matches, so callers can tell an unloaded kind from an empty result.
	 */
	public synchronized List lookup(MetadataKind kind, String schemaName, String tablePattern, String[] tableTypes) {
		if (!this.items.containsKey(kind)) {
			return null;
		}
		List result = new ArrayList();
		for (String key : this.items.get(kind).keySet()) {
			if (matches(key, schemaName, tablePattern)) {
				result.add(this.items.get(kind).get(key));
			}
		}
		return result;
	}

	public synchronized void invalidate(MetadataKind kind, String schemaName, String tablePattern) {
		if (this.items.containsKey(kind)) {
			this.items.get(kind).keySet().removeIf(key -> matches(key, schemaName, tablePattern));
		}
	}

	private static boolean matches(String key, String schemaName, String tablePattern) {
		int dot = key.indexOf('.');
		if (schemaName != null && !key.substring(0, dot).equals(CacheKeys.normalize(schemaName))) {
			return false;
		}
		// A null schema or a null pattern matches anything. The pattern is quoted as a regex in
		// which % spans any run and _ one character, so "call%" becomes \Qcall\E.*\Q\E.
		return tablePattern == null || key.substring(dot + 1).matches("\\Q" + CacheKeys.normalize(tablePattern).replace("\\E", "\\E\\\\E\\Q").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E");
	}
}
