/*
 * Prints or stores the value of one named parameter taken from the query string of the request's
 * Referer header. The tag has no body: doEndTag calls getRef with the name attribute, which scans
 * the '&'-separated pairs after the first '?' and URL-decodes the first match. The result goes
 * into a page-scope attribute named by id, or, without id, is HTML-escaped and written to the
 * page. release clears id and name.
 */
package com.cj.refparam;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class getRefParameterTag implements Tag {
  private PageContext pageContext;
  private Tag parent;
  private String id = null;
  private String name = null;
  public void setId(String s){id=s;}
  public String getId(){return id;}
  public void setName(String s){name=s;}
  public String getName(){return name;}

  // Library support methods start here
  public int doStartTag() throws JspException {return Tag.SKIP_BODY;}  // there is no body
  public int doEndTag() throws JspException {
    String value = getRef(name);
    // With id set, the value is only stored and not printed; a parameter that is not found stores
    // an empty string.
    if (id!=null) pageContext.setAttribute(id, value, PageContext.PAGE_SCOPE);
    else {
      // The value comes from request header text, so it is escaped before it reaches the page
      // output.
      try {pageContext.getOut().write(escapeHtml(value));}
      catch (IOException e){
        throw new JspException ("IO Error: "+ e.getMessage());
      }
    }
    return Tag.EVAL_PAGE;
  }
  public void release() {dropData();}
  private void dropData(){id=null;name=null;}
  /**
   * Replaces &, <, >, double quotes and single quotes with entities, so a<b becomes a&lt;b.
   */
  private static String escapeHtml(String s) {
    StringBuffer out = new StringBuffer(s.length());
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
  public void setPageContext(PageContext pageContext){this.pageContext=pageContext;}
  public void setParent(Tag tag){this.parent=tag;}
  public Tag getParent(){return this.parent;}
  // Library support methods end here

  // This method gets the value associated with a parameter name from the referer's query string
  private String getRef(String name) {
    String in="";
    int endOfStringPos;
    String refParams = ((HttpServletRequest)pageContext.getRequest()).getHeader("referer");
    if (refParams == null) return "";
    // Returns an empty string when the header is absent, has no '?', starts with '?', or ends with
    // it.
    if ((endOfStringPos = refParams.indexOf("?")) <=0) return "";
    if (endOfStringPos == refParams.length() -1) return "";
    refParams = refParams.substring(endOfStringPos+1);  // chop string to only url params
    StringTokenizer st = new StringTokenizer(refParams, "&");  // split params at '&'
    int equalsPos;
    String tempValue;
    while (st.hasMoreTokens()) {
      tempValue = st.nextToken();
      equalsPos = tempValue.indexOf("=");
      // A token without '=', or one that begins with '=', cannot match a name and is skipped.
      if (equalsPos <= 0) continue;
      if (equalsPos == tempValue.length()-1){  // requested variable has no value
        if (name.equals(tempValue.substring(0, equalsPos))) return "";
        continue;}
      // The first matching token wins: for 'a=1&b=x%20y' and the name b, the result is 'x y'.
      if (name.equals(tempValue.substring(0, equalsPos))){
        in = tempValue.substring(equalsPos+1);
        return decode(in);
      } 
    }
    return in;  // this means the param name was not found in the URL
  } 
  /**
   * Turns '+' into a space and each %XX hex pair into the character with that code, e.g. a%2Bb+c
   * becomes a+b c.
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
          else break;  // invalid entry
        }
        out = out.append((char)outInt);
      } else out = out.append(inChar);
    }
    return out.toString();
  }
}
