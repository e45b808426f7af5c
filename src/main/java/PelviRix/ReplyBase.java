/*
 * Base for replies carrying an id and a type, each written through writeTo.
 */
package PelviRix;

abstract class ReplyBase {
	protected int id;
	protected int type;

	public abstract void writeTo(WriteContext wc) throws ComponentException;
}
