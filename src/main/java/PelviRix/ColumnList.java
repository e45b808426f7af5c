/*
 * A Vector subclass that adds no members of its own.
 */
package PelviRix;

import java.util.Vector;

public class ColumnList<T> extends Vector<T> {
}
