/*
 * The four statement kinds a parsed statement records: select, insert, update, delete.
 */
package PelviRix;

public enum StatementType {
	SELECT,
	INSERT,
	UPDATE,
	DELETE
}
