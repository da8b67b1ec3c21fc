/*
 * Declares one String scripting variable, named by the tag's id attribute and available after the
 * tag ends; without id, no variable is declared.
 */
package com.cj.refparam;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo
{
  public VariableInfo[] getVariableInfo(TagData tagData)
  {
    String id = tagData.getAttributeString("id");
    if (id == null)  return null;
    VariableInfo vi = new VariableInfo(id, "java.lang.String", true, VariableInfo.AT_END);
    return new VariableInfo[] {vi};
  }
}
