package com.minozo.esec.exception;

import com.minozo.esec.util.BasicStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>Title: BasicException</p>
 * <p>Description: A base exception that can be used to build other exception types
 * as well as to wrap other exceptions.  Supports both developer oriented messages
 * and user friendly messages.  It allows for multiple messages to be attached to
 * and exception so that the entire "story" of the exception is available.  This class
 * also implements the LoggableChainableException interface.  That means it has the
 * ability to chain multiple exceptions together to provide an even more complete
 * history of an exceptions evolution.</p>
 */

public class BasicException extends Exception implements LoggableChainableException
{
	public static final transient String RCS_ID = "$Id: BasicException.java,v 1.23 2009/08/26 13:26:34 rcsuser Exp $";

	private static final long serialVersionUID = 20051031L;

	protected static final String EXCEPTION_HEADER = "* * * *   E X C E P T I O N   * * * *\n";
	protected static final String EXCEPTION_FOOTER = "* * * * * * * * * * * * * * * * * * *\n";

	private static TimeZone tz = null;
	/**
	 * The zone is fixed once at class load, before any instance exists, and every instance's
	 * creationTime uses it.
	 */
	static
	{
		try
		{
			tz = TimeZone.getTimeZone("UTC");
		}
		finally
		{
			if (tz == null)
			{
				// Fall back to the default time zone.
				tz = TimeZone.getDefault();
			}
		}
	}

	/**
	 * The Date.toString() calls in dumpException and addMessage print in the JVM default zone, so
	 * this zone only shows through the Calendar fields a caller reads.
	 */
	protected Calendar creationTime = new GregorianCalendar(tz);
	/**
	 * This is the thread that constructed the exception, which may differ from the thread that
	 * later throws or logs it.
	 */
	protected String creatingThread = Thread.currentThread().getName();
	/**
	 * Entries here carry a time and thread prefix from addMessage. User messages below are stored
	 * exactly as given, null included.
	 */
	protected Vector<String> messages = new Vector<String>();
	protected Vector<String> userMessages = new Vector<String>();
	/**
	 * This is a singly linked chain. chain() always appends at the tail, so insertion order is
	 * kept.
	 */
	protected LoggableChainableException next = null;
	/**
	 * Logging is on by default and stack traces are off until showStackTrace(true) is called.
	 */
	protected boolean logEnabled = true;
	protected boolean showStackTrace = false;

	/**
	 * Default constructor.
	 */
	public BasicException()
	{
	}

	/**
	 * Constructor for when the user friendly message and the error message happen to be the
	 * same.  The message passed in is added to the messages container.
	 * @param message  body of the stuff that hit the fan
	 */
	public BasicException(String message)
	{
		super(message);
		// The same text is kept both as Throwable's message and as the first stamped entry in
		// messages.
		addMessage(message);
	}

	/**
	 * Constructor requiring both a developer oriented message as well as a user
	 * friendly one.
	 * @param message  body of the stuff that hit the fan...geek level
	 * @param userMessage  body of the stuff that hit the fan
	 */
	public BasicException(String message, String userMessage)
	{
		super(message);

		addMessage(message);
		addUserMessage(userMessage);
	}

	/**
	 * Used to create a "derived" exception.  See the chain() method for more details.
	 * @param e  the exception whose class name and message are wrapped.
	 * @param userMessage  the user oriented message.
	 */
	private BasicException(Exception e, String userMessage)
	{
		// This wraps only the class name and message, e.g. "java.io.IOException: disk full". The
		// original stack trace and cause are not kept.
		this(e.getClass().getName() + ": " + e.getMessage(), userMessage);
	}

	/**
	 * Allows the user of these exceptions to add additional error/geek messages as the
	 * exception makes its way through the application.  This method adds time and thread
	 * context to the message that is added.
	 * @param message  the stuff that hit the fan
	 */
	public void addMessage(String message)
	{
		// The result looks like "<Date.toString()>:main:disk full". A null message is stored as
		// "...:null".
		this.messages.addElement(new GregorianCalendar().getTime().toString() + ":"
						+ Thread.currentThread().getName() + ":" + message);
	}

	/**
	 * Allows the user of these exceptions to add additional friendly messages to the exception
	 * as the exception makes its way thru the application.
	 * @param userMessage  the stuff that hit the fan that will make the user happy
	 */
	public void addUserMessage(String userMessage)
	{
		this.userMessages.addElement(userMessage);
	}

	/**
	 * If you ever want to know all about the exception, this method is where its at.
	 * It takes into account the chained exceptions and does some pretty formatting.
	 * @return A very LONG String.
	 */
	public String asString()
	{
		StringBuffer buf = new StringBuffer();
		dumpException(buf, this, 0);
		return new String(buf);
	}

	/**
	 * Appends an exception to the end of the chain, allowing a chain of numerous
	 * exceptions to be built up (like dominoes).  The appended exception takes over
	 * this exception's logging state.
	 *
	 * @param nextException  The next exception in the line.
	 */
	public void chain(LoggableChainableException nextException)
	{
		// Recursion walks to the tail, one call per chained exception. The chain must stay
		// acyclic, or this recurses without end.
		if (this.next == null)
		{
			if (nextException != null)
			{
				// The new tail takes this exception's log flag. Through logEnabled() that flag
				// also reaches anything already chained behind it. The stack-trace flag is not
				// copied.
				nextException.logEnabled(this.isLogEnabled());
			}

			this.next = nextException;
		}
		else
		{
			this.next.chain(nextException);
		}
	}

	/**
	 * This method is used to "chain" to exceptions together.  It is really just a
	 * wrapper for the chain method above.  This method is intended for use with
	 * Exception objects that are not LoggableChainableExceptions.  If we have a 
	 * LoggableChainableException, we just chain it.
	 * @param e  a java object that is some subclass of Exception.
	 * @param userMessage  the stuff that hit the fan that will make the user happy.
	 */
	public void chain(Exception e, String userMessage)
	{
		// For a chainable e, the user message goes on this exception, not on e. Any other
		// exception is wrapped, and the wrapper carries the message.
		if (e instanceof LoggableChainableException)
		{
			chain((LoggableChainableException)e);
			this.addUserMessage(userMessage);
		}
		else
		{
			chain(new BasicException(e, userMessage));
		}
	}

	/**
	 * Dumps an exception and its chained exceptions into a buffer.
	 * @param sb  a string buffer to keep appending all the information on
	 * @param e  the exception to dump
	 * @param level  nesting depth, used for indentation
	 */
	private void dumpException(StringBuffer sb, LoggableChainableException e, int level)
	{
		// Each level indents four spaces, so level 2 gets eight.
		String indent = "";
		for (int i = 0; i < level; i++)
		{
			indent += "    ";
		}

		sb.append(indent + EXCEPTION_HEADER);
		sb.append(indent + "Exception Type      : " + e.getClass().getName() + "\n");
		sb.append(indent + "Creating Thread     : " + e.getCreatingThread() + "\n");
		sb.append(indent + "Creation Time       : " + e.getCreationTime().getTime().toString() + "\n");
		sb.append(indent + "Log Enabled         : " + e.isLogEnabled() + "\n");

		String[] messages = e.getMessagesAsStrings();
		sb.append(indent + "Messages            : " + messages.length + "\n");
		for (int i = 0; i < messages.length; i++)
		{
			// Message lines sit one indent deeper than their exception's header.
			sb.append("    ");
			sb.append(indent + "[" + i + "] " + messages[i] + "\n");
		}

		String[] usermessages = e.getUserMessagesAsStrings();
		sb.append(indent + "User Messages       : " + usermessages.length + "\n");
		for (int i = 0; i < usermessages.length; i++)
		{
			sb.append("    ");
			sb.append(indent + "[" + i + "] " + usermessages[i] + "\n");
		}

		LoggableChainableException next = e.getNext();
		if (next != null)
		{
			sb.append(indent + "Chained Exceptions  : " + "\n");
			// Each nested exception is printed in full regardless of its own log flag.
			dumpException(sb, next, level + 1);
		}

		sb.append(indent + EXCEPTION_FOOTER);
	}

	/**
	 * Accessor that returns the thread in which the exception was created.
	 * @return String the name of the thread where the exception was created.
	 */
	public String getCreatingThread()
	{
		return this.creatingThread;
	}

	/**
	 * Accessor for the creation time of the exception.
	 * @return Calendar
	 */
	public Calendar getCreationTime()
	{
		return this.creationTime;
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
		// The result always starts with a newline. User messages "a" and "b" give "\na\nb\n".
		StringBuffer buf = new StringBuffer("\n");

		String[] messages = getUserMessagesAsStrings();

		if (null == messages || messages.length == 0)
		{
			buf.append("No user messages available.\n");
		}
		else
		{
			// Iterate over our user messages stuffing them in a nice
			// little string/display block.
			for (int i = 0; i < messages.length; i++ )
			{
				buf.append(messages[i] + "\n");
			}
		}

		return new String(buf);
	}

	/**
	 * Accessor that returns a String array of all the messages that are
	 * currently associated with the exception.
	 * @return  a String array representation of all of the messages
	 */
	public String[] getMessagesAsStrings()
	{
		return BasicStringUtils.vectorToStringArray(this.messages);
	}

	/**
	 * Accessor for a handle in to the next exception in the chain.
	 * @return LoggableChainableException
	 */
	public LoggableChainableException getNext()
	{
		return this.next;
	}

	/**
	 * Accessor that returns a String array of all the user-centric messages that are
	 * currently associated with the exception.
	 * @return  a String array representation of all of the messages
	 * @see getUserMessagesAsStringBuffer
	 */
	public String[] getUserMessagesAsStrings()
	{
		return BasicStringUtils.vectorToStringArray(this.userMessages);
	}

	/**
	 * Accessor for the logging bit.  When logging is disabled, log() writes nothing.
	 * @return boolean yeah or nay.  Setting it through logEnabled() also sets it
	 * for all the exceptions further down the chain.
	 */
	public boolean isLogEnabled()
	{
		return logEnabled;
	}

	/**
	 * Accessor for the state of whether or not we should 
	 * include the exception stack trace in the output provided by the log() method.
	 * @return boolean 
	 */
	public boolean isShowStackTraceEnabled()
	{
		return this.showStackTrace;
	}

	/**
	 * Accessor that takes advantage of 'the Chain' (grasshopper) and allows a full set of
	 * nasty disgustings to be streeeeeeetched out on a target output stream.   It also eats its
	 * own exceptions (yummy).
	 * @param os  an output stream where the full monty can be stuffed in to
	 */
	public void log(OutputStream os)
	{
		// Only this exception's flag is checked. Everything chained behind it is written whenever
		// this one is enabled.
		if (this.isLogEnabled())
		{
			try
			{
				StringBuffer outputBuff = new StringBuffer(this.asString());

				// Someone wants us to show them the stack trace, so we oblige.
				if (this.isShowStackTraceEnabled())
				{
					// This is the stack trace of this exception only, not of the chained ones.
					ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(1024);
					PrintWriter stackTraceWriter = new PrintWriter(byteArrayStream);
					this.printStackTrace(stackTraceWriter);
					// The PrintWriter buffers internally, so without a flush the byte stream can
					// still be empty here.
					stackTraceWriter.flush();

					outputBuff.append("\n####### Exception Stack Trace #######\n");
					// The byte stream is decoded with the platform default charset and then
					// re-encoded as UTF-8 below.
					outputBuff.append(byteArrayStream.toString());
					outputBuff.append("*************************************\n");
				}

				try
				{
					// The stream is neither flushed nor closed. The caller owns it.
					os.write(outputBuff.toString().getBytes("UTF8"));
				}
				catch (UnsupportedEncodingException e)
				{
					// Shouldn't happen
					throw new BasicRuntimeException(
					   "Shouldn't happen; UTF-8 encoding not supported in JDK: " +
					   standardGeekMessage(e), e.getMessage());
				}
			}
			catch (Exception e)
			{
				// Failures while logging are ignored.
			}
		}
	}

	/**
	 * Accessor used to flip the logging bit.
	 * @param flag  on or off...in or out...true of false...triple or double...
	 */
	public void logEnabled(boolean flag)
	{
		// The flag propagates down the chain only. Exceptions ahead of this one keep their own
		// setting.
		this.logEnabled = flag;

		if (this.next != null)
		{
			this.next.logEnabled(flag);
		}
	}

	/**
	 * Accessor used to indicate where we want the exception stack trace to appear (or not)
	 * when we are using the log() method to write exception information.
	 * @param flag true if we want the stack trace, false otherwise.
	 */
	public void showStackTrace(boolean flag)
	{
		// This propagates down the chain only, like logEnabled().
		this.showStackTrace = flag;

		if (this.next != null)
		{
			this.next.showStackTrace(flag);
		}
	}

	/**
	 * Little utility function to help standardize messages.  The exception class type
	 * is included as well.
	 * @param e  A Java Exception or subclass type.
	 * @return A standard "geek" message.
	 */
	static public String standardGeekMessage(Exception e)
	{
		// Example: "Caught exception 'java.io.IOException'; message was: disk full".
		return "Caught exception '" + e.getClass().getName() + "'; message was: " + e.getMessage();
	}

	/**
	 * Method for use with getMessagesAsStrings that inserts a custom spacer/delimiter
	 * between each message.
	 *
	 * @param spacer A String that separates each message.
	 * @return StringBuffer containing all the messages associated with the exception
	 * in proper appearing human readable format.
	 */
	public StringBuffer getMessagesAsStringBuffer(String spacer)
	{
		return BasicStringUtils.stringArrayToStringBuffer(getMessagesAsStrings(),spacer);
	}

	/**
	 * Method for use with getUserMessagesAsStrings that inserts a custom spacer/delimiter
	 * between each user message.
	 *
	 * @param spacer A String that separates each user message.
	 * @return StringBuffer containing all the user messages associated with the exception
	 * in proper appearing human readable format.
	 */
	public StringBuffer getUserMessagesAsStringBuffer(String spacer)
	{
		return BasicStringUtils.stringArrayToStringBuffer(getUserMessagesAsStrings(),spacer);
	}
}
