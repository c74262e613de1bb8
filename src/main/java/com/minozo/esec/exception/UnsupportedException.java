package com.minozo.esec.exception;

/**
 * Thrown to indicate that an attempted operation is not supported.
 */
public class UnsupportedException extends BasicRuntimeException
{
	public static final transient String RCS_ID = "$Id: UnsupportedException.java,v 1.11 2009/08/25 15:36:37 rcsuser Exp $";

	private static final long serialVersionUID = 20051031L;

	/**
	 * This is unchecked, since it extends BasicRuntimeException. The default constructor leaves
	 * both message lists empty and the message null.
	 */
	public UnsupportedException()
	{
		super();
	}

	/**
	 * more detailed reason
	 * @param s
	 */
	public UnsupportedException(String s)
	{
		super(s);
	}

	/**
	 * same as {@link com.minozo.esec.exception.BasicRuntimeException#BasicRuntimeException(String, String)}
	 * @param s
	 * @param userMsg
	 */
	public UnsupportedException(String s, String userMsg)
	{
		super(s, userMsg);
	}
}	// end of UnsupportedException
