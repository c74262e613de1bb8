package com.minozo.esec.exception;

/**
 * Signals that an invalid key was specified.
 */
public class NoSuchKeyException extends BasicException
{
	public static final transient String RCS_ID = "$Id: NoSuchKeyException.java,v 1.13 2009/08/25 15:36:36 rcsuser Exp $";

	/**
	 * All exceptions here share this serialVersionUID value. Changing serialized fields calls for
	 * a new one.
	 */
	private static final long serialVersionUID = 20051031L;

	/**
	 * default constructor
	 */
	public NoSuchKeyException()
	{
		super();
	}

	/**
	 * same as {@link com.minozo.esec.exception.BasicException#BasicException(String)}
	 * @param message
	 */
	public NoSuchKeyException(String message)
	{
		// The message is both Throwable's message and the first time-stamped entry of messages.
		super(message);
	}

	/**
	 * same as {@link com.minozo.esec.exception.BasicException#BasicException(String, String)}
	 * @param message
	 * @param userMessage
	 */
	public NoSuchKeyException(String message, String userMessage)
	{
		super(message, userMessage);
	}
}
