/*
 * Checks how the ESEC exceptions chain, log and report messages. A throwable that cannot take part
 * in the chain is wrapped: checked ones in BasicException and unchecked ones in
 * BasicRuntimeException, with the message "class: message". Each wrapper is appended at the end of
 * the chain and keeps the user message passed with it. When a chainable exception is chained
 * directly, that user message goes instead to the exception on which chain was called. The
 * stack-trace flag and the log flag are passed down the chain from the link they are set on.
 */
package com.minozo.esec.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.minozo.esec.crypto.BasicEncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class BasicExceptionTest
{
	@Test
	public void chainedExceptionsDumpAndLogTogether() throws Exception
	{
		BasicEncryptionException top = new BasicEncryptionException("dev one", "user one");
		top.addMessage("dev two");
		NoSuchKeyException second = new NoSuchKeyException("no key");
		// Each chain call appends at the end, giving top, second, wrapped IOException and
		// XmlValidationException in that order.
		top.chain(second);
		top.chain(new IOException("disk full"), "try later");
		top.chain(new XmlValidationException("bad xml"), "fix the xml");

		assertSame(second, top.getNext());
		BasicException wrapped = (BasicException) second.getNext();
		assertEquals("java.io.IOException: disk full", wrapped.getMessage());
		assertTrue(wrapped.getNext() instanceof XmlValidationException);
		// "try later" belongs to the IOException wrapper, so only "fix the xml" is added to top's
		// user messages.
		assertEquals("user one|fix the xml", top.getUserMessagesAsStringBuffer("|").toString());
		String[] dev = top.getMessagesAsStrings();
		// Developer messages carry a prefix ending in ":" and the thread name; only that suffix is
		// checked.
		assertTrue(dev[0].endsWith(":" + Thread.currentThread().getName() + ":dev one") && dev[1].endsWith(":dev two"));
		assertEquals(dev[0] + " / " + dev[1], top.getMessagesAsStringBuffer(" / ").toString());
		// Each user message along the chain is preceded by a newline, and a final newline closes
		// the text.
		assertEquals("\nuser one\nfix the xml\n", top.getDisplayableUserMessage());

		String dump = top.asString();
		assertTrue(dump.startsWith(BasicException.EXCEPTION_HEADER + "Exception Type      : "
				+ BasicEncryptionException.class.getName()));
		// Chained links appear in the dump indented by eight spaces.
		assertTrue(dump.contains("\n        Exception Type      : " + BasicException.class.getName()));
		assertTrue(dump.contains("            [0] try later\n"));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		top.log(os);
		// log writes exactly the asString text, encoded as UTF-8.
		assertEquals(dump, os.toString("UTF-8"));

		top.showStackTrace(true);
		// The flag set on top reaches the wrapped exception further down the chain.
		assertTrue(wrapped.isShowStackTraceEnabled());
		os.reset();
		top.log(os);
		assertTrue(os.toString("UTF-8").contains("####### Exception Stack Trace #######\n"
				+ BasicEncryptionException.class.getName() + ": dev one"));

		// Disabling logging at second reaches the links after it but not top, which sits before
		// it.
		second.logEnabled(false);
		assertTrue(top.isLogEnabled());
		assertFalse(wrapped.isLogEnabled());
		os.reset();
		second.log(os);
		assertEquals(0, os.size());
		top.logEnabled(false);
		// With top disabled nothing is written, even though top itself has messages.
		top.log(os);
		assertEquals(0, os.size());
	}

	@Test
	public void chainHandsOnTheLogFlag()
	{
		BasicException top = new BasicException("top");
		top.logEnabled(false);
		BasicException next = new BasicException("next");
		// Chaining copies the chaining exception's log flag onto the new link.
		top.chain(next);
		assertFalse(next.isLogEnabled());
	}

	@Test
	public void runtimeExceptionsWrapAndChain()
	{
		UnsupportedException top = new UnsupportedException("not here", "sorry");
		assertEquals("not here", top.getMessage());
		top.chain(new IllegalStateException("closed"), "wrapped unchecked");
		top.chain(new IOException("gone"), "wrapped checked");
		BasicEncryptionException chainable = new BasicEncryptionException("chainable");
		top.chain(chainable, "kept on top");

		LoggableChainableException first = top.getNext();
		assertTrue(first instanceof BasicRuntimeException);
		assertEquals("java.lang.IllegalStateException: closed", ((BasicRuntimeException) first).getMessage());
		assertEquals("wrapped unchecked", first.getUserMessagesAsStrings()[0]);
		LoggableChainableException second = first.getNext();
		assertTrue(second instanceof BasicException);
		assertEquals("java.io.IOException: gone", ((BasicException) second).getMessage());
		assertSame(chainable, second.getNext());
		assertEquals("\nsorry\nkept on top\n", top.getDisplayableUserMessage());
		assertEquals(0, chainable.getUserMessagesAsStrings().length);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		top.log(os);
		// The chained exception's developer message is part of top's log output.
		assertTrue(os.toString().contains(":chainable\n"));
		// The no-argument constructor leaves no developer messages.
		assertEquals(0, new BasicRuntimeException().getMessagesAsStrings().length);
	}
}
