/*
 * Public callback for cipher errors and progress, shaped like the engine's handler.
 */
package PelviRix;

public interface CipherEventListener {
	void onError(int errorCode, String action);

	void onProgress(long position, int totalSize);
}
