package com.minozo.esec.exception;

import java.io.OutputStream;
import java.util.Calendar;

/**
 * <p>Title: BasicRuntimeException</p>
 * <p>Description: A base exception that can be used to build other exception types
 * as well as to wrap other exceptions.  Supports both developer oriented messages
 * and user friendly messages.  It allows for multiple messages to be attached to
 * and exception so that the entire "story" of the exception is available.  This class
 * also implements the LoggableChainableException interface.  That means it has the
 * ability to chain multiple exceptions together to provide an even more complete
 * history of an exceptions evolution.</p>
 */

public class BasicRuntimeException extends RuntimeException implements LoggableChainableException
{
	public static final transient String RCS_ID = "$Id: BasicRuntimeException.java,v 1.21 2008/08/12 16:46:32 rcsuser Exp $";

	private static final long serialVersionUID = 20051031L;

	/**
	 * All state lives in this delegate. Its creation time and thread come from this constructor
	 * call.
	 */
	private BasicException ex = null;

	/**
	 * Default constructor.
	 */
	public BasicRuntimeException()
	{
		// With no message, both getMessage() and the delegate's message lists are empty or null.
		ex = new BasicException();
	}

	/**
	 * Constructor for when the user friendly message and the error message happen to be the
	 * same.  The message passed in is added to the messages container.
	 * @param message  body of the stuff that hit the fan
	 */
	public BasicRuntimeException(String message)
	{
		super(message);
		ex = new BasicException(message);
	}

	/**
	 * Constructor requiring both a developer oriented message as well as a user
	 * friendly one.
	 * @param message  body of the stuff that hit the fan...geek level
	 * @param userMessage  body of the stuff that hit the fan
	 */
	public BasicRuntimeException(String message, String userMessage)
	{
		super(message);
		ex = new BasicException(message, userMessage);
	}

	/**
	 * Used to create a "derived" exception.  See the chain() method for more details.
	 * @param e  the exception whose class name and message are wrapped.
	 * @param userMessage  the user oriented message.
	 */
	private BasicRuntimeException(Exception e, String userMessage)
	{
		// Only the class name and message of e survive, e.g. "java.lang.IllegalStateException:
		// closed".
		this(e.getClass().getName() + ": " + e.getMessage(), userMessage);
	}

	/**
	 * Allows the user of these exceptions to add additional error/geek messages as the
	 * exception makes its way through the application.
	 * @param message  the stuff that hit the fan
	 */
	public void addMessage(String message)
	{
		ex.addMessage(message);
	}

	/**
	 * Allows the user of these exceptions to add additional friendly messages to the exception
	 * as the exception makes its way thru the application.
	 * @param userMessage  the stuff that hit the fan that will make the user happy
	 */
	public void addUserMessage(String userMessage)
	{
		ex.addUserMessage(userMessage);
	}

	/**
	 * If you ever want to know all about the exception, this method is where its at.
	 * It takes into account the chained exceptions and does some pretty formatting.
	 * @return A very LONG String.
	 */
	public String asString()
	{
		// The dump reports the delegate's type, so the top header names BasicException rather than
		// this class.
		return ex.asString();
	}

	/**
	 * Appends an exception to the end of the chain, allowing a chain of numerous
	 * exceptions to be built up (like dominoes).
	 * @param e  The next exception in the line.
	 */
	public void chain(LoggableChainableException e)
	{
		// The chain hangs off the delegate, so getNext() and logEnabled() see the same links.
		ex.chain(e);
	}

	/**
	 * This method is used to "chain" to exceptions together.  It is really just a
	 * wrapper for the chain method above.
	 * @param e  a java object that is some subclass of Exception.
	 * @param userMessage  the stuff that hit the fan that will make the user happy.
	 */
	public void chain(Exception e, String userMessage)
	{
		// Unchecked exceptions are wrapped unchecked and checked ones as BasicException. Both
		// branches keep only the class name and message.
		if (e instanceof LoggableChainableException)
		{
			chain((LoggableChainableException)e);
			this.addUserMessage(userMessage);
		}
		else if (e instanceof RuntimeException)
		{
			chain(new BasicRuntimeException(e, userMessage));
		}
		else
		{
			// This builds the same text as the derived constructor inline, because
			// BasicException's wrapping constructor is private.
			chain(new BasicException(e.getClass().getName() + ": " + e.getMessage(), userMessage));
		}
	}

	/**
	 * Accessor that returns the thread in which the exception was created.
	 * @return String the name of the thread where the exception was created.
	 */
	public String getCreatingThread()
	{
		return ex.getCreatingThread();
	}

	/**
	 * Accessor for the creation time of the exception.
	 * @return Calendar
	 */
	public Calendar getCreationTime()
	{
		return ex.getCreationTime();
	}
	
	
	/**
	 * Accessor for a user message that can be displayed to a human.
	 * It returns all the messages in a big string which can be 
	 * helpful in some diagnostic cases.
	 *
	 * @return A string representing all of the user messages contained in this
	 * exception.
 	 */
	public String getDisplayableUserMessage()
	{
		return ex.getDisplayableUserMessage();
	}
	

	/**
	 * Accessor that returns a String array of all the messages that are
	 * currently associated with the exception.
	 * @return  a String array representation of all of the messages
	 */
	public String[] getMessagesAsStrings()
	{
		return ex.getMessagesAsStrings();
	}

	/**
	 * Accessor for the message the wrapped BasicException was constructed with.
	 * @return the wrapped exception's message
	 */
	@Override
	public String getMessage()
	{
		// Overridden so the delegate's message is authoritative. The default constructor yields
		// null.
		return ex.getMessage();
	}

	/**
	 * Accessor for a handle in to the next exception in the chain.
	 * @return LoggableChainableException
	 */
	public LoggableChainableException getNext()
	{
		return ex.getNext();
	}

	/**
	 * Accessor that returns a String array of all the user-centric messages that are
	 * currently associated with the exception.
	 * @return  a String array representation of all of the messages
	 */
	public String[] getUserMessagesAsStrings()
	{
		return ex.getUserMessagesAsStrings();
	}

	/**
	 * Accessor for the logging bit.  When logging is disabled, log() writes nothing.
	 * @return boolean yeah or nay.
	 */
	public boolean isLogEnabled()
	{
		return ex.isLogEnabled();
	}

	/**
	 * Accessor for the state of showStackTrace
	 * Indicates whether or not we should
	 * include the exception stack trace in the output provided by the log() method.
	 * @return boolean
	 */
	public boolean isShowStackTraceEnabled()
	{
		return ex.isShowStackTraceEnabled();
	}

	/**
	 * Accessor that takes advantage of 'the Chain' (grasshopper) and allows a full set of
	 * nasty disgustings to be streeeeeeetched out on a target output stream.   It also eats its
	 * own exceptions (yummy).
	 * @param os  an output stream where the full monty can be stuffed in to
	 */
	public void log(OutputStream os)
	{
		// Any stack trace printed is the delegate's, captured inside this class's constructor, not
		// at the throw site.
		ex.log(os);
	}

	/**
	 * Accessor used to flip the logging bit.
	 * @param flag  on or off...in or out...true of false...triple or double...
	 */
	public void logEnabled(boolean flag)
	{
		ex.logEnabled(flag);
	}

	/**
	 * Accessor used to indicate where we want the exception stack trace to appear (or not)
	 * when we are using the log() method to write exception information.
	 * @param flag
	 */
	public void showStackTrace(boolean flag)
	{
		ex.showStackTrace(flag);
	}
}
