package com.minozo.esec.util;

import java.util.Vector;

/**
 * String helpers for the exception classes' message accessors.
 */
public class BasicStringUtils
{
	/**
	 * @param vector the strings, in order
	 * @return a new array holding the same strings in the same order
	 */
	public static String[] vectorToStringArray(Vector<String> vector)
	{
		return vector.toArray(new String[vector.size()]);
	}

	/**
	 * @param strings the entries to join
	 * @param spacer the text put between two entries
	 * @return the entries joined by the spacer
	 */
	public static StringBuffer stringArrayToStringBuffer(String[] strings, String spacer)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < strings.length; i++)
		{
			if (i > 0)
			{
				buf.append(spacer);
			}
			buf.append(strings[i]);
		}
		return buf;
	}
}
