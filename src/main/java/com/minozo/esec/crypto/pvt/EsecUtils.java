package com.minozo.esec.crypto.pvt;

/**
 * Byte helpers for the encryptors.
 */
public class EsecUtils {

	/**
	 * @param cipherBytes the cipher output
	 * @param version the version to attach
	 * @return the version as two big-endian bytes, followed by the cipher bytes
	 */
	public static byte[] addVersion(byte[] cipherBytes, short version) {
		byte[] result = new byte[cipherBytes.length + 2];
		result[0] = (byte) (version >> 8);
		result[1] = (byte) version;
		System.arraycopy(cipherBytes, 0, result, 2, cipherBytes.length);
		return result;
	}
}
