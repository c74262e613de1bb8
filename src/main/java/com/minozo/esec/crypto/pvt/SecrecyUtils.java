package com.minozo.esec.crypto.pvt;

import java.util.Arrays;

/**
 * Overwrites keys and clear text once they have been used.
 */
public class SecrecyUtils {

	/**
	 * @param secret the array whose contents are overwritten with zeros in place
	 */
	public static void overwriteSecret(byte[] secret) {
		Arrays.fill(secret, (byte) 0);
	}

	/**
	 * @param secret the array whose contents are overwritten with zeros in place
	 */
	public static void overwriteSecret(char[] secret) {
		Arrays.fill(secret, '\0');
	}
}
