/*
 * Wraps a javax.crypto AES cipher for one-shot and streamed encryption and decryption. It applies
 * its own padding for CBC and ECB and builds an XTS layer over ECB by hand. Setters store the key,
 * IV, input and modes; start validates them and builds a fresh Cipher, then run feeds data through
 * it, pads or unpads on the last call and drops the cipher afterwards. Errors go to the handler
 * and come back as ComponentException for the caller to throw. Streamed use must call updateBlock
 * and then finishBlock, because the byte total, pending XTS bytes and tweak carry over between
 * calls.
 */
package PelviRix;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CipherEngine {
	/**
	 * Indexed by cipherMode; entry 9 gives ECB because XTS is built from single-block ECB
	 * encryptions.
	 */
	private static final String[] MODES = {"CBC", "ECB", "OFB", "CFB", "CTS", "OFB8", "GCM", "CFB8", "CTR", "ECB"};

	/**
	 * While true, setKey accepts any key length; start still checks the length against the mode.
	 */
	public boolean initializing = false;

	private CipherEventHandler handler;
	private Object source;
	private boolean useHex = false;
	private boolean useSalt = false;
	private boolean overwrite = false;
	private String password = "";
	private String salt = "";
	private String hashAlgorithm = "";
	private int cipherMode = 0;
	private int paddingMode = 0;
	private byte[] key = new byte[0];
	private byte[] iv = new byte[0];
	private byte[] input = new byte[0];
	private byte[] output = new byte[0];
	private Cipher cipher = null;
	private boolean encrypting = true;
	/**
	 * XTS tweak for the next whole block, advanced by multiply after each block.
	 */
	private byte[] tweak = null;
	/**
	 * XTS bytes held back between streamed calls, so the last call still has a full block for
	 * ciphertext stealing.
	 */
	private byte[] pending = new byte[0];
	/**
	 * Bytes fed since start; it sizes the padding, feeds progress reports and drives the CTS/XTS
	 * minimum-length check.
	 */
	private long total = 0;

	CipherEngine(CipherEventHandler handler, Object source) {
		this.handler = handler;
		this.source = source;
	}

	public void setUseHex(boolean value) throws ComponentException {
		this.useHex = value;
	}

	public void setCipherMode(int value) throws ComponentException {
		if (value < 0 || value > 9) {
			throw fail(1, "Invalid cipher mode " + value + ": must be 0 to 9.");
		}
		this.cipherMode = value;
	}

	public void setPassword(String value) throws ComponentException {
		this.password = value;
	}

	public void setIV(byte[] value) throws ComponentException {
		this.iv = value == null ? new byte[0] : value;
	}

	public void setKey(byte[] value) throws ComponentException {
		byte[] k = value == null ? new byte[0] : value;
		// 64 is allowed because an XTS key is two AES keys; start later rejects lengths that do
		// not fit the chosen mode.
		if (!this.initializing && k.length != 16 && k.length != 24 && k.length != 32 && k.length != 64) {
			throw fail(2, "Invalid key length " + k.length + ": must be 16, 24 or 32 bytes (XTS: 32 or 64).");
		}
		this.key = k;
	}

	public void setInput(byte[] value) throws ComponentException {
		this.input = value == null ? new byte[0] : value;
	}

	public void setSalt(String value) throws ComponentException {
		this.salt = value;
	}

	public void setHashAlgorithm(String value) throws ComponentException {
		this.hashAlgorithm = value;
	}

	public void setUseSalt(boolean value) throws ComponentException {
		this.useSalt = value;
	}

	public void setPaddingMode(int value) throws ComponentException {
		if (value < 0 || value > 4) {
			throw fail(1, "Invalid padding mode " + value + ": must be 0 to 4.");
		}
		this.paddingMode = value;
	}

	public void setOverwrite(boolean value) throws ComponentException {
		this.overwrite = value;
	}

	public String getEncoding() {
		return "UTF-8";
	}

	public byte[] getOutput() {
		return this.output;
	}

	/**
	 * Decrypts the whole stored input in one pass and decodes it with the given charset, or UTF-8
	 * when the charset is null.
	 */
	public String getDecrypted(String charset) throws ComponentException {
		start(false);
		byte[] plain = run(this.input, true);
		try {
			return new String(plain, charset == null ? getEncoding() : charset);
		} catch (UnsupportedEncodingException ex) {
			throw fail(7, "Unknown encoding: " + charset);
		}
	}

	/**
	 * Password, salt, hash algorithm and the boolean flags keep their values.
	 */
	public void reset() throws ComponentException {
		this.key = new byte[0];
		this.iv = new byte[0];
		this.input = new byte[0];
		this.output = new byte[0];
		this.cipher = null;
		this.pending = new byte[0];
		this.cipherMode = 0;
		this.paddingMode = 0;
	}

	/**
	 * The first call of a stream starts an encrypting cipher; streamed calls always run in encrypt
	 * mode.
	 */
	public byte[] updateBlock(byte[] buffer, boolean autoFlush) throws ComponentException {
		if (this.cipher == null) {
			start(true);
		}
		return run(buffer, false);
	}

	public void finish() throws ComponentException {
		// Always restarts, so any half-finished stream is dropped before the stored input is
		// encrypted.
		start(true);
		this.output = run(this.input, true);
	}

	public byte[] finishBlock(byte[] buffer, boolean autoFlush) throws ComponentException {
		if (this.cipher == null) {
			start(true);
		}
		return run(buffer, true);
	}

	/**
	 * Checks the key and IV for the mode, builds a new Cipher and resets the stream state. For
	 * example, mode 9 with a 32-byte key uses bytes 0-15 as the data key and bytes 16-31 as the
	 * tweak key.
	 */
	private void start(boolean encrypt) throws ComponentException {
		boolean xts = this.cipherMode == 9;
		int n = this.key.length;
		if (xts ? n != 32 && n != 64 : n != 16 && n != 24 && n != 32) {
			throw fail(2, "Invalid key length " + n + ": " + (xts ? "XTS needs 32 or 64 bytes." : "must be 16, 24 or 32 bytes."));
		}
		// GCM needs a non-empty IV, ECB takes none, and every other mode needs exactly 16 bytes.
		if (this.cipherMode == 6 ? this.iv.length == 0 : this.cipherMode != 1 && this.iv.length != 16) {
			throw fail(3, "Invalid IV length " + this.iv.length + ": " + (this.cipherMode == 6 ? "GCM needs a non-empty IV." : "must be 16 bytes."));
		}
		int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		try {
			String name = "AES/" + MODES[this.cipherMode] + "/NoPadding";
			this.cipher = Cipher.getInstance(name);
			if (xts) {
				this.cipher.init(opmode, new SecretKeySpec(this.key, 0, n / 2, "AES"));
				Cipher t = Cipher.getInstance(name);
				t.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.key, n / 2, n / 2, "AES"));
				// The first tweak is the IV encrypted with the tweak key; the check above
				// guarantees a 16-byte IV here.
				this.tweak = t.doFinal(this.iv);
			} else if (this.cipherMode == 1) {
				this.cipher.init(opmode, new SecretKeySpec(this.key, "AES"));
			} else if (this.cipherMode == 6) {
				// 128-bit authentication tag; on decryption a tag mismatch makes doFinal throw,
				// which becomes error 6.
				this.cipher.init(opmode, new SecretKeySpec(this.key, "AES"), new GCMParameterSpec(128, this.iv));
			} else {
				this.cipher.init(opmode, new SecretKeySpec(this.key, "AES"), new IvParameterSpec(this.iv));
			}
		} catch (GeneralSecurityException ex) {
			// Cleared so a failed start leaves no half-built cipher for updateBlock to reuse.
			this.cipher = null;
			throw fail(6, "Cipher error: " + ex.getMessage());
		}
		this.encrypting = encrypt;
		this.pending = new byte[0];
		this.total = 0;
	}

	/**
	 * Processes one chunk. With last set, it finishes the cipher, applies the CBC/ECB padding
	 * rules and always drops the cipher, so the next call starts fresh.
	 */
	private byte[] run(byte[] data, boolean last) throws ComponentException {
		byte[] in = data == null ? new byte[0] : data;
		// Only CBC (0) and ECB (1) are padded here; the other modes handle any length themselves.
		boolean block = this.cipherMode <= 1;
		this.total += in.length;
		try {
			// Checked on the running total, so a short final chunk passes when earlier chunks
			// already brought 16 bytes.
			if (last && (this.cipherMode == 4 || this.cipherMode == 9) && this.total < 16) {
				throw fail(4, "Input of " + this.total + " bytes is too short: CTS and XTS need at least 16 bytes.");
			}
			if (last && block && this.encrypting) {
				in = concat(in, padding());
			}
			byte[] out;
			if (this.cipherMode == 9) {
				out = xts(in, last);
			} else {
				out = last ? this.cipher.doFinal(in) : this.cipher.update(in);
			}
			if (last && block && !this.encrypting) {
				out = unpad(out);
			}
			// The size argument is -1 until the last call, when it is the total byte count cast to
			// int.
			this.handler.onProgress(this.total, last ? (int) this.total : -1);
			return out == null ? new byte[0] : out;
		} catch (GeneralSecurityException ex) {
			throw fail(6, "Cipher error: " + ex.getMessage());
		} finally {
			// Runs on both success and failure, so even a failed final call needs a new start.
			if (last) {
				this.cipher = null;
			}
		}
	}

	/**
	 * Builds the tail for encryption. For example, a total of 20 gives n = 12: mode 0 adds twelve
	 * bytes of value 12, mode 3 eleven zeros then 12, mode 4 eleven random bytes then 12, and mode
	 * 1 twelve zeros. An aligned total gets a full 16-byte block, except in modes 1 and 2, which
	 * add nothing.
	 */
	private byte[] padding() throws ComponentException {
		int n = 16 - (int) (this.total % 16);
		if (this.paddingMode == 2 && n != 16) {
			throw fail(4, "Input length " + this.total + " is not a multiple of 16 bytes, as padding NONE requires.");
		}
		if (this.paddingMode == 2 || this.paddingMode == 1 && n == 16) {
			return new byte[0];
		}
		byte[] pad = new byte[n];
		if (this.paddingMode == 0) {
			Arrays.fill(pad, (byte) n);
		} else if (this.paddingMode == 4) {
			new SecureRandom().nextBytes(pad);
		}
		if (this.paddingMode != 1) {
			pad[n - 1] = (byte) n;
		}
		return pad;
	}

	/**
	 * Reverses the padding after decryption. Mode 1 strips trailing zeros and mode 2 keeps
	 * everything. Modes 0, 3 and 4 read the count from the last byte, which must be 1 to 16, check
	 * the filler bytes in modes 0 and 3, and drop that many bytes.
	 */
	private byte[] unpad(byte[] data) throws ComponentException {
		int len = data.length;
		if (this.paddingMode == 1) {
			// At most 15 zeros are removed, the largest pad mode 1 adds.
			while (len > 0 && len > data.length - 15 && data[len - 1] == 0) {
				len--;
			}
			return Arrays.copyOf(data, len);
		}
		if (this.paddingMode == 2) {
			return data;
		}
		int n = len == 0 ? 0 : data[len - 1] & 0xff;
		boolean ok = n >= 1 && n <= 16;
		// Mode 4 filler is random, so only its final count byte is checked.
		for (int i = len - n; ok && this.paddingMode != 4 && i < len - 1; i++) {
			ok = data[i] == (this.paddingMode == 0 ? (byte) n : 0);
		}
		if (!ok) {
			throw fail(5, "Invalid padding in the decrypted data: wrong key, IV or padding mode.");
		}
		return Arrays.copyOf(data, len - n);
	}

	// IEEE 1619 XTS-AES: key = data key || tweak key, IV = tweak, ciphertext stealing for a partial last block.
	private byte[] xts(byte[] data, boolean last) throws GeneralSecurityException {
		// A call that is not last encrypts only whole blocks and always keeps at least 16 bytes
		// pending; for example, 40 buffered bytes encrypt 16 and keep 24. On the last call with 40
		// bytes, full is 16: bytes 16-31 are processed, their first 8 bytes are swapped with the
		// 8-byte tail, and the block is processed again with the next tweak.
		byte[] buf = concat(this.pending, data);
		int n = buf.length;
		int done = last ? n : Math.max(0, (n - 16) / 16 * 16);
		// full is where ciphertext stealing starts: the last whole block before a partial tail, or
		// done when there is no partial tail.
		int full = !last || n % 16 == 0 ? done : n - 16 - n % 16;
		this.pending = Arrays.copyOfRange(buf, done, n);
		for (int i = 0; i < full; i += 16) {
			xtsBlock(buf, i, this.tweak);
			multiply(this.tweak);
		}
		if (full < done) {
			byte[] next = this.tweak.clone();
			multiply(next);
			// Decryption uses the two tweaks in the opposite order, since the stolen block was
			// encrypted with the later tweak.
			xtsBlock(buf, full, this.encrypting ? this.tweak : next);
			for (int i = full; i < n - 16; i++) {
				byte b = buf[i];
				buf[i] = buf[i + 16];
				buf[i + 16] = b;
			}
			xtsBlock(buf, full, this.encrypting ? next : this.tweak);
		}
		return Arrays.copyOf(buf, done);
	}

	/**
	 * Processes one 16-byte block in place as tweak XOR, ECB, tweak XOR; ECB without padding
	 * returns the block at once from update.
	 */
	private void xtsBlock(byte[] buf, int off, byte[] t) throws GeneralSecurityException {
		for (int i = 0; i < 16; i++) {
			buf[off + i] ^= t[i];
		}
		this.cipher.update(buf, off, 16, buf, off);
		for (int i = 0; i < 16; i++) {
			buf[off + i] ^= t[i];
		}
	}

	/**
	 * Tells the handler first, then returns the exception so callers can write throw fail(...).
	 */
	private ComponentException fail(int code, String message) {
		this.handler.onError(code, message);
		return new ComponentException(code, message);
	}

	/**
	 * Multiplies the tweak by x for the next block: it shifts all 16 bytes left one bit, byte 0
	 * lowest, and folds a carry out of byte 15 back into byte 0 with 0x87.
	 */
	private static void multiply(byte[] t) {
		int carry = 0;
		for (int i = 0; i < 16; i++) {
			int v = (t[i] & 0xff) << 1 | carry;
			carry = v >>> 8;
			t[i] = (byte) v;
		}
		if (carry != 0) {
			t[0] ^= (byte) 0x87;
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
