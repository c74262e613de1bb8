package com.minozo.esec.exception;

import java.io.OutputStream;
import java.util.Calendar;

/**
 * <p>Title: LoggableChainableException</p>
 * <p>Description: This interface exist to add special support to (runtime) exceptions that may want to come
 * along with a bit of extra flexibility.</p>
 * <p>The logging method allows the exception to be written to a variety of destinations.  Log writing is
 * limited to OutputStream to keep the interface simple, however, an OutputStream can be whatever the user
 * wants it to be (File, ByteArray, etc.)</p>
 * <p>The chaining methods allow a "series" of exceptions to be accumulated without getting unmanageable from
 * a coding standpoint.  This "functional dominoes" metaphor exposes how each exception can help tell the story.</p>
 * <p>Since the interface contains the ability to add and retrieve multiple messages the entire evolution of
 * the exception up the "call/caller/callee" chain can be maintained. That prevents useful "messages" from
 * getting lost in the shuffle.</p>
 * <p>User messages are also supported via the interface.  These type of messages are designed to be intercepted
 * and displayed to a user whenever the visual system sees an exception come flying by. Here again, the entire
 * production line of user messages can be accumulated and kept intact.</p>
 */

public interface LoggableChainableException
{
	/**
	 * Add a geek message (not for users)
	 * @param message
	 */
	public void addMessage(String message);

	/**
	 * User messages accumulate in the order added and are meant for display, unlike addMessage
	 * entries.
	 */
	public void addUserMessage(String message);

	/**
	 * Implementations dump this exception and every exception chained after it, nested by depth.
	 */
	public String asString();

	/**
	 * The given exception is appended at the tail of the chain, never inserted in front. In the
	 * shown implementations it also inherits the log flag of the exception it is attached to.
	 */
	public void chain(LoggableChainableException e);

	/**
	 * This method is used to "chain" to exceptions together.  It is really just a
	 * wrapper for the chain method above.
	 * @param e  a java object that is some subclass of Exception.
	 * @param message  the stuff that hit the fan that will make the user happy.
	 */
	public void chain(Exception e, String message);

	/**
	 * Accessor that returns the thread in which the exception was created.
	 * @return String the name of the thread where the exception was created.
	 */
	public String getCreatingThread();

	/**
	 * Accessor for the creation time of the exception.
	 * @return Calendar
	 */
	public Calendar getCreationTime();

	/**
	 * Accessor that returns a String array of all the messages that are
	 * currently associated with the exception.
	 * @return  a String array representation of all of the messages
	 */
	public String[] getMessagesAsStrings();

	/**
	 * Accessor for a handle in to the next exception in the chain.
	 * @return LoggableChainableException
	 */
	public LoggableChainableException getNext();

	/**
	 * Accessor that returns a String array of all the user-centric messages that are
	 * currently associated with the exception.
	 * @return  a String array representation of all of the messages
	 */
	public String[] getUserMessagesAsStrings();

	/**
	 * This flows horizontally across the chain.
	 * @return boolean
	 */
	public boolean isLogEnabled();

	/**
	 * Accessor for the state of boolean showStackTrace.
	 * Allows for a true/false state to indicate whether or not we should
	 * include the exception stack trace in the output provided by the log() method.
	 * @return boolean
	 */
	public boolean isShowStackTraceEnabled();

	/**
	 * This is designed to negotiate the chain and output all messages residing in it.
	 * @param os
	 */
	public void log(OutputStream os);

	/**
	 * If we choose not to log the exception (as it progresses up the call chain) we can
	 * call this method to have no more logging performed.
	 * @param flag
	 */
	public void logEnabled(boolean flag);

	/**
	 * Allows for a true/false state to indicate whether or not we should
	 * include the exception stack trace in the output provided by the log() method.
	 * @param showStackTrace
	 */
	public void showStackTrace(boolean showStackTrace);
}
