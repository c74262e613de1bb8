package com.minozo.esec.util;

/**
 * Encodes bytes as lower-case hexadecimal text.
 */
public class HexEncoder
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * @param bytes the bytes to encode
	 * @return two hex digits for each byte
	 */
	public static String encode(byte[] bytes)
	{
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++)
		{
			buf.append(DIGITS[(bytes[i] >> 4) & 0x0F]);
			buf.append(DIGITS[bytes[i] & 0x0F]);
		}
		return buf.toString();
	}
}
