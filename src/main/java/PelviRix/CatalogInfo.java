/*
 * Pairs a catalog name with its description; both are set once at construction.
 */
package PelviRix;

class CatalogInfo {
	private String name;
	private String description;

	CatalogInfo(String name, String description) {
		this.name = name;
		this.description = description;
	}
}
