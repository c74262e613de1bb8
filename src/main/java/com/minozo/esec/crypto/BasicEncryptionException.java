package com.minozo.esec.crypto;

import com.minozo.esec.exception.BasicException;

/**
 * Base exception for ESEC TK Encryption errors.
 */
public class BasicEncryptionException extends BasicException
{
	/**
	 * transient has no effect on a static field, since static fields are never serialized.
	 */
	public final static transient String RCS_ID = "$Id: BasicEncryptionException.java,v 1.14 2009/08/25 15:38:36 jdoe Exp $";
	/**
	 * Throwable is serializable, so this fixed id keeps serialized instances readable while the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 20051031L;

	/**
	 * Default constructor
	 */
	public BasicEncryptionException()
    {
        super();
    }

	/**
	 * Constructor
	 * 
	 * @param message
	 *            Message associates with exception.
	 */
	public BasicEncryptionException(String message)
	{
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            Message associates with exception.
	 * @param userMessage
	 *            Additional supplemental messages associates with exception.
	 */
	public BasicEncryptionException(String message, String userMessage)
	{
		super(message, userMessage);
	}
}
