/*
 * Caches metadata per catalog, keyed by normalized catalog name. It keeps a status recording
 * whether the catalog list is empty, partial or full, and a timestamp used for expiry. put stores
 * catalog entries directly or routes schema and table metadata into a CatalogEntry, creating one
 * when needed. lookup answers from those entries or returns null to signal a miss, and invalidate
 * drops whole catalogs or hands finer invalidation to the entries. Iteration over the synchronized
 * map is done while holding its lock.
 */
package PelviRix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SchemaCache {
	private long timestamp;
	private MetadataCache owner;
	private Map<String, CatalogEntry> entries;
	/**
	 * A Catalogs lookup with no catalog name answers only when this is Full.
	 */
	public CacheStatus status = CacheStatus.Empty;

	public SchemaCache(MetadataCache owner) {
		this.owner = owner;
		// -1 means no time is recorded yet. The first put after that records the current time.
		this.timestamp = -1L;
		this.entries = Collections.synchronizedMap(new LinkedHashMap());
	}

	public void invalidate(MetadataKind kind, String catalogName, String schemaName, String tablePattern) {
		if (kind == MetadataKind.Catalogs) {
			// A null catalog name clears the owner as well as every entry, and status returns to
			// Empty.
			if (catalogName == null) {
				this.owner.clear();
				this.entries = Collections.synchronizedMap(new LinkedHashMap());
				this.status = CacheStatus.Empty;
			} else {
				String catalogKey = CacheKeys.normalize(catalogName);
				if (this.entries.containsKey(catalogKey)) {
					// Only when the catalog is cached, a copy without it replaces the map and
					// status drops to Partial.
					Map remaining = CacheKeys.copy(this.entries);
					remaining.remove(catalogKey);
					this.entries = remaining;
					this.status = CacheStatus.Partial;
				}
			}
		} else if (catalogName == null) {
			// With no catalog named, every catalog entry applies the finer invalidation.
			for (CatalogEntry entry : getAllEntries()) {
				entry.invalidate(kind, schemaName, tablePattern);
			}
		} else {
			CatalogEntry entry = getEntry(catalogName);
			if (entry != null) {
				entry.invalidate(kind, schemaName, tablePattern);
			}
		}
	}

	public void resetTimestamp() {
		this.timestamp = -1L;
	}

	public CatalogEntry getEntry(String catalogName) {
		CatalogEntry entry = null;
		String catalogKey = CacheKeys.normalize(catalogName);
		if (this.entries.containsKey(catalogKey)) {
			entry = this.entries.get(catalogKey);
		}
		return entry;
	}

	public List<CatalogEntry> getAllEntries() {
		List cache = new ArrayList();
		// Iterating a synchronizedMap needs a manual lock on the map. The values are copied into a
		// snapshot list.
		synchronized (this.entries) {
			for (Map.Entry<String, CatalogEntry> pair : this.entries.entrySet()) {
				cache.add(pair.getValue());
			}
		}
		return cache;
	}

	public void put(MetadataKind kind, String catalogName, String schemaName, String tableName, Object metaData) {
		String catalogKey = CacheKeys.normalize(catalogName);
		if (this.timestamp < 0L) {
			this.timestamp = System.currentTimeMillis();
		}
		if (kind == MetadataKind.Catalogs) {
			// Removing before putting moves a re-added catalog to the end of the LinkedHashMap
			// order. A plain put would keep its old position.
			if (this.entries.containsKey(catalogKey)) {
				this.entries.remove(catalogKey);
			}
			this.entries.put(catalogKey, (CatalogEntry)metaData);
		} else if (this.entries.containsKey(catalogKey)) {
			this.entries.get(catalogKey).put(kind, schemaName, tableName, metaData);
		} else {
			// A catalog first seen through schema or table data gets a new entry whose CatalogInfo
			// has a null second field.
			CatalogEntry entry = new CatalogEntry(new CatalogInfo(catalogName, null), this.owner);
			entry.put(kind, schemaName, tableName, metaData);
			this.entries.put(catalogKey, entry);
		}
	}

	/**
	 * Returns null for a miss and a list for a hit. For Catalogs, a named catalog that is absent
	 * gives an empty list only when status is Full.
	 */
	public List<Object> lookup(MetadataKind kind, String catalogName, String schemaName, String tableName, String[] tableTypes) {
		List entries = new ArrayList();
		if (catalogName == null) {
			entries.addAll(getAllEntries());
		} else {
			CatalogEntry entry = getEntry(catalogName);
			if (entry != null) {
				entries.add(entry);
			}
		}
		if (MetadataKind.Catalogs == kind) {
			if ((catalogName == null) && (this.status != CacheStatus.Full))
				return null;
			if ((entries.size() == 0) && (this.status != CacheStatus.Full)) {
				return null;
			}
			List result = new ArrayList();
			for (Object item : entries) {
				CatalogEntry entry = (CatalogEntry)item;
				result.add(entry.getMetadata());
			}
			return result;
		}if ((this.owner.tablesStatus != CacheStatus.Full) || (kind != MetadataKind.Tables)) {
			if ((catalogName == null) && (this.status != CacheStatus.Full))
				return null;
			if (entries.size() == 0) {
				return null;
			}
		}
		List result = new ArrayList();
		for (Object item : entries) {
			CatalogEntry entry = (CatalogEntry)item;
			List tmp = entry.lookup(kind, schemaName, tableName, tableTypes);
			// A miss in any one catalog turns the whole lookup into a miss, even if other catalogs
			// had data.
			if (tmp == null) {
				return null;
			}
			result.addAll(tmp);
		}
		return result;
	}

	/**
	 * A missing timestamp or a negative limit never expires. The limit is in seconds, so 60 means
	 * expired after more than 60000 ms.
	 */
	public boolean isExpired(int expirationTime) {
		if ((this.timestamp < 0L) || (expirationTime < 0)) {
			return false;
		}
		return System.currentTimeMillis() - this.timestamp > expirationTime * 1000L;
	}

	/**
	 * The copy shares the same owner. Its map comes from CacheKeys.copy, and status and timestamp
	 * are carried over.
	 */
	public SchemaCache copy() {
		SchemaCache cloned = new SchemaCache(this.owner);
		cloned.status = this.status;
		cloned.timestamp = this.timestamp;
		cloned.entries = CacheKeys.copy(this.entries);
		return cloned;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
