/*
 * Runs the TokenInput and TokenValidator tags against Mockito mocks. Session attributes are kept
 * in a HashMap, JspWriter output goes into a StringWriter, the servlet context offers "/error.jsp"
 * as its errorPage parameter, and requests default to POST. TokenInput keeps a token under
 * ESEC_CSRF_TOKEN in the session and writes it as a hidden field. TokenValidator compares the
 * request parameter with that session token; on a mismatch it stores ESEC_ERROR_MSG, forwards to
 * the error page and returns SKIP_PAGE.
 */
package com.minozo.esec.web.csrfguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Before;
import org.junit.Test;

public class CsrfGuardTagsTest
{
	/**
	 * Backs the mocked session so the tests can read what the tags stored; JUnit creates a new
	 * test instance, and so an empty map, for each test method.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final StringWriter written = new StringWriter();
	private PageContext pageContext;
	private HttpServletRequest request;
	private ServletContext servletContext;

	@Before
	public void setUp() throws Exception
	{
		pageContext = mock(PageContext.class);
		request = mock(HttpServletRequest.class);
		servletContext = mock(ServletContext.class);
		HttpSession session = mock(HttpSession.class);
		// getAttribute reads from the map, so whatever setAttribute stored comes back.
		when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1)))
				.when(session).setAttribute(anyString(), any());
		JspWriter out = mock(JspWriter.class);
		// Only write(String) is captured; other JspWriter methods on the mock do nothing.
		doAnswer(i -> { written.write((String) i.getArgument(0)); return null; })
				.when(out).write(anyString());
		when(pageContext.getSession()).thenReturn(session);
		when(pageContext.getRequest()).thenReturn(request);
		when(pageContext.getServletContext()).thenReturn(servletContext);
		when(pageContext.getOut()).thenReturn(out);
		when(servletContext.getInitParameter("errorPage")).thenReturn("/error.jsp");
		// POST by default so the validator actually checks the token.
		when(request.getMethod()).thenReturn("POST");
	}

	private String renderTokenInput() throws JspException
	{
		TokenInput tag = new TokenInput();
		tag.setPageContext(pageContext);
		// The tag does its work in doStartTag and skips its body.
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		return (String) attributes.get("ESEC_CSRF_TOKEN");
	}

	private int validate(TokenValidator tag) throws JspException
	{
		tag.setPageContext(pageContext);
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		// doEndTag's result decides whether the rest of the page runs: EVAL_PAGE or SKIP_PAGE.
		return tag.doEndTag();
	}

	@Test
	public void tokenInputKeepsOneTokenPerSessionInTheHiddenField() throws Exception
	{
		String token = renderTokenInput();
		// The token is expected as 64 lower-case hex digits.
		assertTrue(token, token.matches("[0-9a-f]{64}"));
		// A second render in the same session reuses the stored token instead of creating a new
		// one.
		assertEquals(token, renderTokenInput());
		String field = "<input type=\"hidden\" name=\"ESEC_CSRF_TOKEN\" value=\"" + token + "\"/>";
		assertEquals(field + field, written.toString());
	}

	@Test
	public void postWithTheSessionTokenPasses() throws Exception
	{
		String token = renderTokenInput();
		when(request.getParameter("ESEC_CSRF_TOKEN")).thenReturn(token);
		assertEquals(Tag.EVAL_PAGE, validate(new TokenValidator()));
		// A matching token must neither forward nor leave an error message.
		verify(pageContext, never()).forward(anyString());
		assertNull(attributes.get("ESEC_ERROR_MSG"));
	}

	@Test
	public void missingOrDifferentTokenForwardsToTheErrorPage() throws Exception
	{
		// No TokenInput has run yet, so the session holds no token.
		when(request.getParameter("ESEC_CSRF_TOKEN")).thenReturn("0123");
		assertEquals(Tag.SKIP_PAGE, validate(new TokenValidator()));
		assertEquals("Possible CSRF attack: No CSRF Token in session.", attributes.get("ESEC_ERROR_MSG"));

		// Now the session holds a token but the parameter is still "0123", which gives a mismatch;
		// the errorPage set on the tag replaces the context parameter.
		renderTokenInput();
		TokenValidator tag = new TokenValidator();
		tag.setErrorPage("/tag-error.jsp");
		assertEquals(Tag.SKIP_PAGE, validate(tag));
		assertEquals("Possible CSRF attack: Mismatch of CSRF token.", attributes.get("ESEC_ERROR_MSG"));
		// Each page is forwarded to exactly once, since verify defaults to one call.
		verify(pageContext).forward("/error.jsp");
		verify(pageContext).forward("/tag-error.jsp");
	}

	@Test
	public void onlyPostsAndSubmitsAreChecked() throws Exception
	{
		// A GET request is let through unchecked.
		when(request.getMethod()).thenReturn("GET");
		assertEquals(Tag.EVAL_PAGE, validate(new TokenValidator()));
		verify(pageContext, never()).forward(anyString());

		// Naming a submit parameter makes the check run even on GET when that parameter is
		// present, and with no token parameter stubbed the check fails.
		when(request.getParameter("send")).thenReturn("Send");
		TokenValidator tag = new TokenValidator();
		tag.setSubmit("send");
		assertEquals(Tag.SKIP_PAGE, validate(tag));
	}

	@Test
	public void noErrorPageAnywhereThrows() throws Exception
	{
		// With neither the tag nor the context giving an error page, the validator must throw a
		// JspException that names errorPage.
		when(servletContext.getInitParameter("errorPage")).thenReturn(null);
		try
		{
			validate(new TokenValidator());
			fail("no error page accepted");
		}
		catch (JspException e)
		{
			assertTrue(e.getMessage().contains("errorPage"));
		}
	}
}
