package com.minozo.esec.util;

import java.util.Base64;

/**
 * Encodes bytes as standard Base64 text.
 */
public class BASE64Encoder
{
	/**
	 * @param bytes the bytes to encode
	 * @return the standard Base64 text of the bytes
	 */
	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}
}
