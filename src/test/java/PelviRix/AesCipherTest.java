package PelviRix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class AesCipherTest {
	private static final String[] MODES = {"CBC", "ECB", "OFB", "CFB", "CTS", "8OFB", "GCM", "8CFB", "CTR", "XTS"};
	private static final byte[] KEY = "0123456789abcdef0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
	private static final String TEXT = "Grüße aus Köln: more than three AES blocks of text.";
	private static final byte[] BYTES = TEXT.getBytes(StandardCharsets.UTF_8);

	private static AesCipher cipher(String mode, String padding, byte[] key, byte[] iv) {
		AesCipher c = new AesCipher();
		c.setCipherModeName(mode);
		c.setPaddingName(padding);
		c.setKey(key);
		c.setIV(iv);
		return c;
	}

	private static byte[] encrypt(AesCipher c, byte[] input) {
		c.setInput(input);
		c.finish();
		return c.getEncrypted();
	}

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	@Test
	void everyModeRoundTrips() {
		for (String mode : MODES) {
			AesCipher c = cipher(mode, "PKCS7", KEY, IV);
			c.setInput(encrypt(c, BYTES));
			assertFalse(Arrays.equals(BYTES, c.getEncrypted()), mode);
			assertEquals(TEXT, c.getDecrypted("UTF-8"), mode);
		}
	}

	@Test
	void cbcMatchesJdk() throws Exception {
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		assertArrayEquals(jdk.doFinal(BYTES), encrypt(cipher("CBC", "PKCS7", KEY, IV), BYTES));
	}

	@Test
	void streamEqualsFinish() {
		for (String mode : MODES) {
			AesCipher c = cipher(mode, "PKCS7", KEY, IV);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(c.updateBlock(Arrays.copyOfRange(BYTES, 0, 5), false));
			out.writeBytes(c.updateBlock(Arrays.copyOfRange(BYTES, 5, 40), false));
			out.writeBytes(c.finishBlock(Arrays.copyOfRange(BYTES, 40, BYTES.length), true));
			assertArrayEquals(encrypt(c, BYTES), out.toByteArray(), mode);
		}
	}

	@Test
	void badKeyAndModeFail() {
		String[] reported = new String[1];
		AesCipher c = new AesCipher(new CipherEventListener() {
			public void onError(int errorCode, String action) {
				reported[0] = action;
			}

			public void onProgress(long position, int totalSize) {
			}
		});
		Exception ex = assertThrows(CipherRuntimeException.class, () -> c.setKey(new byte[15]));
		assertEquals("Invalid key length 15: must be 16, 24 or 32 bytes (XTS: 32 or 64).", ex.getMessage());
		assertEquals(ex.getMessage(), reported[0]);
		ex = assertThrows(CipherRuntimeException.class, () -> c.setCipherModeName("XYZ"));
		assertEquals("The Enum string value 'XYZ' is invalid.", ex.getMessage());
	}

	@Test
	void paddingRules() {
		Exception ex = assertThrows(CipherRuntimeException.class, () -> encrypt(cipher("CBC", "NONE", KEY, IV), BYTES));
		assertEquals("Input length " + BYTES.length + " is not a multiple of 16 bytes, as padding NONE requires.", ex.getMessage());
		for (String padding : new String[] {"ZEROS", "ANSIX923", "ISO10126"}) {
			AesCipher c = cipher("ECB", padding, KEY, new byte[0]);
			c.setInput(encrypt(c, BYTES));
			assertEquals(64, c.getEncrypted().length, padding);
			assertEquals(TEXT, c.getDecrypted("UTF-8"), padding);
		}
		AesCipher c = cipher("CBC", "ZEROS", KEY, IV);
		c.setInput(encrypt(c, BYTES));
		c.setPaddingName("PKCS7");
		assertThrows(CipherRuntimeException.class, () -> c.getDecrypted("UTF-8"));
	}

	@Test
	void xtsMatchesIeee1619Vectors() {
		AesCipher c = cipher("XTS", "NONE", hex("11".repeat(16) + "22".repeat(16)), hex("3333333333" + "00".repeat(11)));
		assertArrayEquals(hex("c454185e6a16936e39334038acef838bfb186fff7480adc4289382ecd6d394f0"), encrypt(c, hex("44".repeat(32))));
		c = cipher("XTS", "NONE", hex("fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0bfbebdbcbbbab9b8b7b6b5b4b3b2b1b0"), hex("9a785634120000000000000000000000"));
		assertArrayEquals(hex("6c1625db4671522d3d7599601de7ca09ed"), encrypt(c, hex("000102030405060708090a0b0c0d0e0f10")));
	}
}
