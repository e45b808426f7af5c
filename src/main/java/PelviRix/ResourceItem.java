/*
 * Marker type with no methods, returned per row by ResourceListBase.getItem.
 */
package PelviRix;

public interface ResourceItem {
}
