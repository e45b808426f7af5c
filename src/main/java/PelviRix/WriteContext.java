/*
 * Callback for writing a reply identified by id and type, which may throw ComponentException.
 */
package PelviRix;

interface WriteContext {
	void writeReply(int id, int type) throws ComponentException;
}
