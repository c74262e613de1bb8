/*
 * Exercises the symmetric encryptor by round trip: one instance encrypts, a second is built from
 * the resulting CipherText, and it decrypts with a key of the same value. The tests cover the key
 * forms (password chars with a key size, raw bytes, SecretKey), the zeroing of caller arrays,
 * refusal through padding and MIC checks, how transformations are normalised or refused, key-size
 * limits, provider lookup and the scheme string. Each key is built fresh by key(), because
 * encrypting with a byte key zeroes that array.
 */
package com.minozo.esec.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minozo.esec.crypto.pvt.EncryptionUtils;
import com.minozo.esec.exception.BasicRuntimeException;

import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.junit.Test;

public class BasicEncryptorTest {

	private static final String TEXT = "Attack at dawn; the bridge, then the ford, then the hill.";

	/**
	 * Each call returns a new 16-byte array filled with one byte value, e.g. key(7) is sixteen 7s.
	 */
	private static byte[] key(int fill) {
		byte[] key = new byte[16];
		Arrays.fill(key, (byte) fill);
		return key;
	}

	@Test
	public void everyKeyFormDecryptsBackAndOverwritesItsArrays() throws Exception {
		BasicEncryptor enc = new BasicEncryptor();
		char[] clear = TEXT.toCharArray();
		char[] charKey = "0123456789abcdef".toCharArray();
		CipherText ct = enc.encrypt(clear, charKey, 128);
		// String.trim drops every char up to U+0020, so an array blanked to '\0' trims to empty;
		// the check therefore expects both the clear text and the password to have been
		// overwritten.
		assertTrue(new String(clear).trim().isEmpty() && new String(charKey).trim().isEmpty());
		assertNotNull(ct.getNonce());
		assertEquals(16, ct.getInitializationVector().length);
		assertEquals("AES/CBC/PKCS5Padding", ct.getCipherAlgorithm());
		char[] decryptKey = "0123456789abcdef".toCharArray();
		assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, decryptKey, 128));
		assertTrue(new String(decryptKey).trim().isEmpty());

		byte[] byteKey = key(7);
		ct = enc.encrypt(TEXT.toCharArray(), byteKey, false);
		assertArrayEquals(new byte[16], byteKey);
		assertNull(ct.getNonce());
		// A fresh key(7) is needed here because byteKey was zeroed by encrypt.
		assertArrayEquals(TEXT.getBytes("UTF-8"), new BasicEncryptor(ct).decryptAsBytes(ct, key(7)));

		ct = enc.encrypt(TEXT.getBytes("UTF-8"), key(7));
		assertNotNull(ct.getNonce());
		assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, key(7)));

		SecretKey secretKey = EncryptionUtils.getRawSecretKey("AES", key(9));
		ct = enc.encrypt(TEXT.toCharArray(), secretKey);
		BasicEncryptor dec = new BasicEncryptor(ct);
		assertEquals(TEXT, dec.decrypt(ct, secretKey));
		// The same decryptor is also expected to accept the raw cipher bytes alone.
		assertArrayEquals(TEXT.getBytes("UTF-8"), dec.decryptAsBytes(ct.getRawCipherText(), secretKey));
	}

	@Test
	public void wrongKeyAndAlteredCipherBytesAreRefused() throws Exception {
		// With PKCS5 padding, the wrong key garbles the last block, and the test expects the
		// padding check to fail first, surfacing as a BasicRuntimeException that names
		// BadPaddingException.
		BasicEncryptor enc = new BasicEncryptor("AES/ECB/PKCS5Padding");
		CipherText ct = enc.encrypt(TEXT.getBytes("UTF-8"), key(1), false);
		try {
			new BasicEncryptor(ct).decrypt(ct, key(2));
			fail("wrong key accepted");
		} catch (BasicRuntimeException e) {
			assertTrue(e.getMessage().contains("BadPaddingException"));
		}

		// Thirty-two bytes fill exactly two AES blocks, so NoPadding needs no padding and the
		// wrong key gets through the cipher; only the MIC comparison can catch it.
		ct = new BasicEncryptor("AES/CBC/NoPadding").encrypt(TEXT.substring(0, 32).getBytes("UTF-8"), key(1), false);
		try {
			new BasicEncryptor(ct).decrypt(ct, key(2));
			fail("wrong key accepted without padding");
		} catch (KeyException e) {
			assertTrue(e.getMessage().startsWith("MIC doesn't match"));
		}

		ct = new BasicEncryptor().encrypt(TEXT.getBytes("UTF-8"), key(1), false);
		// Flips the low bit of the first cipher byte after encryption, so the stored MIC no longer
		// matches.
		ct.getRawCipherText()[0] ^= 1;
		BasicEncryptor dec = new BasicEncryptor(ct);
		try {
			dec.decrypt(ct, key(1));
			fail("altered cipher bytes accepted");
		} catch (KeyException e) {
			assertTrue(e.getMessage().startsWith("MIC doesn't match"));
		}
		// With the MIC check off, the altered bytes still decrypt; the test expects only the start
		// to be garbled and the text from offset 32 (the third 16-byte block) on to come back
		// intact, as CBC confines a changed block's damage to the blocks that follow it directly.
		dec.setMICDecryptionCheck(false);
		String garbled = dec.decrypt(ct, key(1));
		assertTrue(garbled.endsWith(TEXT.substring(32)));
		assertFalse(garbled.equals(TEXT));
	}

	@Test
	public void transformationRules() throws Exception {
		// Expects "PKCS7" to be normalised to PKCS5Padding and "SHA1" to SHA-1; with a null
		// provider the default is used, and ECB produces no IV.
		BasicEncryptor ecb = new BasicEncryptor("SHA1", "AES/ECB/PKCS7", null);
		assertEquals("AES/ECB/PKCS5Padding", ecb.getCipherAlgorithm());
		assertEquals("SHA-1", ecb.getMDAlgorithm());
		CipherText ct = ecb.encrypt(TEXT.getBytes("UTF-8"), key(3));
		assertNull(ct.getInitializationVector());
		assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, key(3)));

		// The byte-array constructor fixes the IV, so it is expected unchanged on a second
		// encryption, while the default instance gets a different IV on each call.
		BasicEncryptor givenIV = new BasicEncryptor(key(5));
		givenIV.encrypt(TEXT.getBytes("UTF-8"), key(3));
		assertArrayEquals(key(5), givenIV.encrypt(TEXT.getBytes("UTF-8"), key(3)).getInitializationVector());
		BasicEncryptor randomIV = new BasicEncryptor();
		assertFalse(Arrays.equals(randomIV.encrypt(TEXT.getBytes("UTF-8"), key(3)).getInitializationVector(),
			randomIV.encrypt(TEXT.getBytes("UTF-8"), key(3)).getInitializationVector()));

		// OFB, CFB and a bare "AES" transformation must each be refused with
		// IllegalArgumentException.
		for (String xform : new String[] {"AES/OFB/NoPadding", "AES/CFB/NoPadding", "AES"}) {
			try {
				new BasicEncryptor(xform);
				fail(xform + " accepted");
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}

	@Test
	public void badKeySizesAreRefused() throws Exception {
		BasicEncryptor enc = new BasicEncryptor();
		// Key sizes of 100 and 256 bits with this 16-char password, and a 12-byte raw key, are all
		// expected to be refused with InvalidKeyException.
		for (int keySize : new int[] {100, 256}) {
			try {
				enc.encrypt(TEXT.toCharArray(), "0123456789abcdef".toCharArray(), keySize);
				fail("key size " + keySize + " accepted");
			} catch (InvalidKeyException e) {
				// refused
			}
		}
		try {
			enc.encrypt(TEXT.getBytes("UTF-8"), new byte[12]);
			fail("12-byte key accepted");
		} catch (InvalidKeyException e) {
			// refused
		}
	}

	@Test
	public void providerByNameByClassOrFallback() throws Exception {
		assertTrue(new BasicEncryptor(null, null, "SunJCE").toString().contains(";SunJCE;"));

		// Given a class name, the provider is expected to be installed under its own name, BC, and
		// the CipherText records that name rather than the class name.
		BasicEncryptor bc = new BasicEncryptor(null, null, "org.bouncycastle.jce.provider.BouncyCastleProvider");
		assertNotNull(Security.getProvider("BC"));
		CipherText ct = bc.encrypt(TEXT.getBytes("UTF-8"), key(4));
		assertEquals("BC", ct.getCipherAlgorithmProvider());
		assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, key(4)));

		// An unknown provider class still allows encryption and decryption, through a fallback
		// provider.
		BasicEncryptor any = new BasicEncryptor(null, null, "com.example.NoSuchProvider");
		ct = any.encrypt(TEXT.getBytes("UTF-8"), key(4));
		assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, key(4)));
	}

	@Test
	public void schemeShowsAlgorithmsIvAndNonceButNeverTheKey() throws Exception {
		BasicEncryptor enc = new BasicEncryptor();
		byte[] keyBytes = key(0x41);
		CipherText ct = enc.encrypt(TEXT.getBytes("UTF-8"), keyBytes);
		Base64.Encoder b64 = Base64.getEncoder();
		// Scheme layout: digest;transformation;provider;16;IV=Base64 of the IV;NONCE=Base64 of the
		// nonce.
		String expected = "SHA-1;AES/CBC/PKCS5Padding;SunJCE;16;IV=" + b64.encodeToString(ct.getInitializationVector())
			+ ";NONCE=" + b64.encodeToString(ct.getNonce());
		assertEquals(expected, enc.getEncryptionScheme());
		assertEquals(expected, enc.toString());
		// At debugDump(2) the line is indented by eight spaces and followed by two line
		// separators.
		assertEquals("        Encryption Scheme: " + expected + System.lineSeparator() + System.lineSeparator(),
			enc.debugDump(2));
		assertFalse(expected.contains(b64.encodeToString(key(0x41))));

		BasicEncryptor ecb = new BasicEncryptor("AES/ECB/PKCS5Padding");
		ecb.encrypt(TEXT.getBytes("UTF-8"), key(1), false);
		// ECB without a nonce shows the placeholders "is null" and "not used" instead of Base64
		// values.
		assertTrue(ecb.getEncryptionScheme().endsWith(";16;IV=is null;NONCE=not used"));
	}
}
