package com.minozo.esec.exception;

/**
 * Signals that submitted XML fails to pass validation checks.
 */
public class XmlValidationException extends BasicException 
{
	public static final transient String RCS_ID = "$Id: XmlValidationException.java,v 1.5 2009/08/25 15:36:38 rcsuser Exp $";

	private static final long serialVersionUID = 20051031L;

	/**
	 * default constructor
	 */
	public XmlValidationException()
	{
		super();
	}

	/**
	 * same as {@link com.minozo.esec.exception.BasicException#BasicException(String)}
	 * @param message
	 */
	public XmlValidationException(String message)
	{
		// This is checked, since it extends BasicException. The message is also stored as a
		// time-stamped developer message.
		super(message);
	}

	/**
	 * same as {@link com.minozo.esec.exception.BasicException#BasicException(String, String)}
	 * @param message
	 * @param userMessage
	 */
	public XmlValidationException(String message, String userMessage)
	{
		super(message, userMessage);
	}
}
