/*
 * The two kinds of metadata: catalogs and tables.
 */
package PelviRix;

enum MetadataKind {
	Catalogs,
	Tables
}
