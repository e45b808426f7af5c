/*
 * Lower-cases cache key names, mapping null to empty. Copies a map into a synchronized map that
 * keeps its order, holding the source's lock while copying.
 */
package PelviRix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

class CacheKeys {
	static String normalize(String name) {
		return name == null ? "" : name.toLowerCase();
	}

	static Map copy(Map source) {
		synchronized (source) {
			return Collections.synchronizedMap(new LinkedHashMap(source));
		}
	}
}
