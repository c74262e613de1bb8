package com.minozo.esec.web.csrfguard;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * TagSupport class used to compare the CSRF token values stored in session with
 * the value in the request.
 * 
 */
public class TokenValidator extends TagSupport
{
	/**
     * RCS_ID
     */
    public static final transient String	RCS_ID	      = "$Id: TokenValidator.java,v 1.4 2009/07/07 18:58:13 devuser2 Exp $";
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 20090428L;
	
	/**
	 * the csrf token stored in the servlet session's attribute
	 */
	private static final String tokenName = "ESEC_CSRF_TOKEN";
	
	/**
	 * attribute name containing message to be displayed 
	 * for CSRF attack indicator
	 */
	private static final String messageName = "ESEC_ERROR_MSG";
	
	/**
	 * optional submit button name
	 */
	private String _submit;
	
	/**
	 * optional URL string to error page defined in the tag
	 */
	private String _errorPage;
	
	/**
	 * set when the request failed token validation, so that the
	 * remainder of the page is not evaluated
	 */
	private boolean _rejected;
	
	
	/**
	 * set the submit parameter name
	 * 
	 * @param item the key to extract value in the request by 
	 */
	public void setSubmit(String item) {
		_submit = item;
	}
	
	
	/**
	 * get the _submit set in the tag
	 * 
	 * @return _submit value
	 */
	public String getSubmit() {
		return _submit;
	}
	
	
	/**
	 * set the _errorPage in the tag 
	 * instead of retrieving it from the init param
	 * 
	 * @param errorPage set _errorPage to input string
	 */
	public void setErrorPage(String errorPage) {
		_errorPage = errorPage;
	}
	
	
	/**
	 * get the _errorPage defined in the tag
	 * 
	 * @return _errorPage
	 */
	public String getErrorPage() {
		return _errorPage;
	}
	
	
    /**
     * Process the start tag.
     *
     * @exception JspException if a JSP exception has occurred
     *
     */
    public int doStartTag() throws JspException {
    	// Cleared at every start because a container may reuse one tag handler across requests. A
    	// leftover true would skip the next page.
    	_rejected = false;
    	HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    	HttpSession session = pageContext.getSession();
        if ((req == null) || (session == null)) {
        	throw new JspException("No request or Session returned fom pageContext.");
        }
        else {
        	
        	// Without the tag attribute the name defaults to "submit", so the last check repeats
        	// the first.
        	String SUBMIT = getSubmit();
        	if(SUBMIT == null) {
        		SUBMIT = "submit";
        	}
        	
        	// Checking applies to any POST, or to any other method that carries a submit parameter
        	// in one of the three fixed spellings or under the configured name. All other requests
        	// pass unchecked.
        	if (req.getMethod().equalsIgnoreCase("POST")
    			|| (req.getParameter("submit") != null)
    			|| (req.getParameter("Submit") != null)
    			|| (req.getParameter("SUBMIT") != null)
    			|| (req.getParameter(SUBMIT) != null)) {
        		
        		ServletContext context = pageContext.getServletContext();

        		/* Use the tag's ERROR PAGE first before using init parameter */
        		String errorPage = getErrorPage();
        		// The tag attribute wins over the errorPage context parameter. With neither set,
        		// the tag throws instead of skipping the check.
        		if (errorPage == null) {
	                errorPage = context.getInitParameter("errorPage");
	                if (errorPage == null) {
	                	throw new JspException("<context-param> errorPage is not set in the web.xml ");
	                }
        		}

        		/* get the ESEC_CSRF_TOKEN  value from the session */
        		String tokenSession = (String) session.getAttribute(tokenName);
        		
        		/* get the ESEC_CSRF_TOKEN  value from the request if any */
        		String tokenRequest = req.getParameter(tokenName);
        		
        		// When the session holds a token but the request has none, equals(null) is false,
        		// so the request falls to the mismatch branch.
        		if (tokenSession == null){
        			/* no token stored in the session */
        			_rejected = true;
        			try {
        				session.setAttribute(messageName, "Possible CSRF attack: No CSRF Token in session.");
        				// The message goes into the session before forwarding so the error page
        				// can show it. If the forward fails it is only logged, but _rejected still
        				// stops the page.
        				pageContext.forward(errorPage);
        			} catch (Exception e) {
        				pageContext.getServletContext().log(e.getMessage(), e);
        			}
        		}
        		else if ( ! tokenSession.equals(tokenRequest)){
        			/* tokenRequest does not match with tokenSession value */
        			_rejected = true;
        			try {
        				session.setAttribute(messageName, "Possible CSRF attack: Mismatch of CSRF token.");
        				pageContext.forward(errorPage);
        			} catch (Exception e) {
        				pageContext.getServletContext().log(e.getMessage(), e);
        			}
        		}
        	}
        }
        return SKIP_BODY;
    }
    
    /**
     * Process the end tag.
     *
     * @return SKIP_PAGE if the request failed token validation, EVAL_PAGE otherwise
     * @exception JspException if a JSP exception has occurred
     *
     */
    public int doEndTag() throws JspException {
    	// After a rejection, SKIP_PAGE keeps the rest of the JSP from running once the request has
    	// been forwarded.
    	return _rejected ? SKIP_PAGE : EVAL_PAGE;
    }
}
