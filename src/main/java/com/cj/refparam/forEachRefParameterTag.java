/*
 * Runs the tag body once for each query-string parameter of the request's Referer header.
 * doStartTag splits the text after the first '?' at '&' into the st tokenizer and publishes the
 * first pair. Each doAfterBody call reads the next token from that same tokenizer and asks for
 * another pass. Once the tokens run out, the buffered output of all passes is written to the
 * enclosing writer at once.
 */
package com.cj.refparam;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class forEachRefParameterTag extends BodyTagSupport {
	private StringTokenizer st = null;
	public int doStartTag() throws JspException {
		int endOfStringPos;
		String refParams = ((HttpServletRequest)pageContext.getRequest()).getHeader("referer");
		if (refParams == null) return SKIP_BODY;
		// No '?', or '?' as the very first character, leaves nothing to iterate.
		if ((endOfStringPos = refParams.indexOf("?")) <=0) return SKIP_BODY;
		if (endOfStringPos == refParams.length() -1) return SKIP_BODY;
		refParams = refParams.substring(endOfStringPos+1);
		st = new StringTokenizer(refParams, "&");
		if (!st.hasMoreTokens()) return SKIP_BODY;
		setVars(st.nextToken());
		return EVAL_BODY_BUFFERED;
	}
	public int doAfterBody() throws JspException {
		if (st.hasMoreTokens()) {
			setVars(st.nextToken());
			return EVAL_BODY_BUFFERED;
		}
		try
		{
			getBodyContent().writeOut(getPreviousOut());
		}
		catch (Exception ioe) 
		{
			throw new JspException(ioe.toString());
		} 
		return SKIP_BODY;
	}
	public void release() {
		st = null;
	}
	/**
	 * Stores one pair as the page-scope attributes parameterName and parameterValue: 'q=a+b' gives
	 * q and 'a b', 'flag' or '=v' gives the name unknown with the whole token decoded, and 'x='
	 * gives an empty value.
	 */
	public void setVars(String s) {
		String name = "", value = "";
		int equalsPos = s.indexOf("=");
		if (equalsPos <= 0) {
			name = "unknown";
			value = decode(s);
		} else if (equalsPos == s.length()-1) {
			name = s.substring(0, equalsPos);
			value = "";
		} else {
			name = s.substring(0, equalsPos);
			value = s.substring(equalsPos+1);
			value = decode(value);
		}
		pageContext.setAttribute("parameterName", name, PageContext.PAGE_SCOPE);
		pageContext.setAttribute("parameterValue", value, PageContext.PAGE_SCOPE);
	} 
	/**
	 * Turns '+' into a space and each %XX hex pair into that character, so %41 becomes A.
	 */
	private String decode(String in) {
		StringBuffer out = new StringBuffer("");
		char inChar;
		int outInt;
		for (int i=0; i<in.length(); i++) {
			inChar = in.charAt(i);
			if (inChar == '+') out = out.append(' ');
			else if (inChar == '%' && i+2 < in.length()) {  // a cut-off escape stays as it is
				outInt=0;
				for (int j=0; j<2; j++) {
					outInt *= 16;
					inChar = in.charAt(++i);
					if (inChar >= '0' && inChar <= '9') outInt += (inChar-'0');
					else if (inChar >= 'A' && inChar <= 'F') outInt += (10 + inChar - 'A');
					else if (inChar >= 'a' && inChar <= 'f') outInt += (10+ inChar - 'a');
					else {
						break;  // invalid entry
					}
				}
				out = out.append((char)outInt);
			} else out = out.append(inChar);
		}
		return out.toString();
	}
}
