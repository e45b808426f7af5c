/*
 * Holds the shared state of a block cipher: IV, block and IV sizes, mode, timeout, chaining and
 * padding flags. It also holds a working block buffer of blockSize bytes that subclasses transform
 * in processBlock.
 */
package PelviRix;

abstract class BlockCipher {
	protected byte[] initialVector;
	protected int blockSize;
	protected int ivSize;
	protected int mode;
	protected int cipherAtom;
	protected int timeout;
	protected byte[] block;
	protected boolean chainingEnabled = false;
	protected boolean paddingEnabled = false;

	BlockCipher(byte[] initialVector, int blockSize, int ivSize, int cipherMode, int cipherAtom, int timeout) {
		this.initialVector = initialVector;
		this.blockSize = blockSize;
		this.ivSize = ivSize;
		this.mode = cipherMode;
		this.cipherAtom = cipherAtom;
		this.timeout = timeout;
		this.block = new byte[blockSize];
	}

	protected abstract void processBlock() throws Exception;
}
