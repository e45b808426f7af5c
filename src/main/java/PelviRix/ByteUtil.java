/*
 * Byte helpers that copy a slice of an array and encode a string. A null string yields an empty
 * array, and an unknown charset name becomes a ComponentException.
 */
package PelviRix;

import java.io.UnsupportedEncodingException;

class ByteUtil {
	static byte[] copyRange(byte[] buffer, int index, int count) {
		byte[] result = new byte[count];
		System.arraycopy(buffer, index, result, 0, count);
		return result;
	}

	static byte[] getBytes(String s, String encoding) throws ComponentException {
		if (s == null) {
			return new byte[0];
		}
		try {
			return s.getBytes(encoding);
		} catch (UnsupportedEncodingException ex) {
			throw new ComponentException("Unknown encoding: " + encoding);
		}
	}
}
