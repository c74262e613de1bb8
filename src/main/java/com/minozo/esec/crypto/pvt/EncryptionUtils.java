package com.minozo.esec.crypto.pvt;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key helpers for the encryptors.
 */
public class EncryptionUtils {

	/**
	 * @param algorithm the key's algorithm, or a whole transformation such as
	 * <code>AES/CBC/PKCS5Padding</code>, whose part before the first '/' names the key's algorithm
	 * @param key the key bytes
	 * @return a SecretKey in "RAW" format holding a copy of the key bytes
	 */
	public static SecretKey getRawSecretKey(String algorithm, byte[] key) {
		int ixSlash = algorithm.indexOf('/');
		if (ixSlash >= 0) {
			algorithm = algorithm.substring(0, ixSlash);
		}
		return new SecretKeySpec(key, algorithm);
	}
}
