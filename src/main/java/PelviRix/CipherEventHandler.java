/*
 * Receives error codes and progress reports from the cipher engine.
 */
package PelviRix;

interface CipherEventHandler {
	void onError(int errorCode, String action);

	void onProgress(long position, int totalSize);
}
