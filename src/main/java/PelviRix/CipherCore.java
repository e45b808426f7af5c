/*
 * Enciphers and deciphers one 8-byte block in place with a 128-bit key unpacked into four
 * big-endian ints. Each round updates the two 32-bit halves in turn, adding the running sum to a
 * key word that the sum itself selects. Deciphering replays the same rounds backward from the
 * final sum, subtracting where enciphering added. Words are read and written big-endian, so block
 * bytes 0-3 are the first half.
 */
package PelviRix;

class CipherCore {
	private static final int DELTA = 0x9E3779B9;

	/**
	 * Reads key bytes 0-15; a key shorter than 16 bytes throws ArrayIndexOutOfBoundsException.
	 */
	static void unpackKey(byte[] key, int[] out) {
		for (int i = 0; i < 4; i++) {
			out[i] = getInt(key, i * 4);
		}
	}

	static void encipherBlock(byte[] block, int[] key, int rounds) {
		int v0 = getInt(block, 0);
		int v1 = getInt(block, 4);
		int sum = 0;
		for (int i = 0; i < rounds; i++) {
			v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
			sum += DELTA;
			v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
		}
		putInt(block, 0, v0);
		putInt(block, 4, v1);
	}

	static void decipherBlock(byte[] block, int[] key, int rounds) {
		int v0 = getInt(block, 0);
		int v1 = getInt(block, 4);
		// Starts from the sum the encipher loop ends with, so both directions must use the same
		// rounds count.
		int sum = DELTA * rounds;
		for (int i = 0; i < rounds; i++) {
			v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
			sum -= DELTA;
			v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
		}
		putInt(block, 0, v0);
		putInt(block, 4, v1);
	}

	private static int getInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	private static void putInt(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >>> (24 - 8 * i));
		}
	}
}
