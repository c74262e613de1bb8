package com.minozo.esec.web.csrfguard;

import com.minozo.esec.util.HexEncoder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * TagSupport class used to create CSRF token value (stored in session) 
 * and it is rendered in hidden HTML input field
 * 
 */
public class TokenInput extends TagSupport
{
	/**
	 * RCS_ID
	 */
	public static final transient String	RCS_ID	      = "$Id: TokenInput.java,v 1.4 2011/08/19 16:13:14 devuser1 Exp $";
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 20090428L;

	/**
	 * the csrf token stored in the servlet session's attribute
	 */
	private static final String tokenName = "ESEC_CSRF_TOKEN";
			
	/**
	 * SecureRandom instance used to generate the random token bytes
	 */
	private static SecureRandom sr = null;
	
	/**
	 * 
	 * Generates a random value, hex encoded, to be used as the CSRF token
	 * 
	 * @return Random value hex encoded
     * @throws NoSuchAlgorithmException
	 */
	private static String generateRandomId() throws NoSuchAlgorithmException {
		// The generator is created on first use and then kept in the static field, so every tag
		// instance draws from the same one.
		if( sr == null ) {
			sr = SecureRandom.getInstance("SHA1PRNG");
		}
		// Get a 256 bit number represented in 64 hex characters
		byte[] tokenBytes = new byte[32];
		sr.nextBytes(tokenBytes);
		return HexEncoder.encode(tokenBytes);
	}
	
    /**
     * Process the start tag.
     *
     * @exception JspException if a JSP exception has occurred
     *
     */
    public int doStartTag() throws JspException {
    	HttpSession session = pageContext.getSession();
        if (session == null) {
        	throw new JspException("No Session returned fom pageContext.");
        }
        else {
        	
        	/* get the ESEC_CSRF_TOKEN  value from the session */
        	String tokenSession = (String) session.getAttribute(tokenName);
           	// A token is created only once per session. Later pages reuse it, so every form
           	// rendered in the session carries the value the validator compares against.
           	if (tokenSession == null){
           		try {
        			tokenSession = generateRandomId();
        		}
        		catch (NoSuchAlgorithmException e) {
        			pageContext.getServletContext().log(e.getLocalizedMessage(), e);
        		}
               	session.setAttribute(tokenName, tokenSession);
           	}
           	
        	try {
        		/* write hidden html input field */
				String hiddenField = "<input type=\"hidden\" name=\"" + tokenName + "\" value=\"" + tokenSession + "\"/>";
				// The field name matches the session attribute name, so the validator reads the
				// posted value under the same key it uses for the session.
				pageContext.getOut().write(hiddenField);
			} catch (IOException e) {
				pageContext.getServletContext().log(e.getLocalizedMessage(), e);
			}
        }
        // The tag has no body; its only output is the hidden field.
        return SKIP_BODY;
    }
}
