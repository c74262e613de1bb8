package com.minozo.esec.crypto;

import java.security.SecureRandom;

/**
 * Supplies seed bytes for the random generators of the encryptors.
 */
public class EntropySource {

	private static final int SEED_LENGTH = 32;

	/**
	 * @return fresh seed bytes from the platform's entropy source
	 */
	public byte[] getBytes() {
		return new SecureRandom().generateSeed(SEED_LENGTH);
	}
}
