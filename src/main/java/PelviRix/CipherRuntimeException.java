/*
 * Unchecked wrapper that keeps a ComponentException's message and holds it as the cause.
 */
package PelviRix;

public class CipherRuntimeException extends RuntimeException {
	public CipherRuntimeException(ComponentException cause) {
		super(cause.getMessage(), cause);
	}
}
