/*
 * Declares parameterName and parameterValue as String scripting variables that are visible only
 * inside the tag body, matching the page attributes that setVars sets.
 */
package com.cj.refparam;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class refVars extends TagExtraInfo
{
  public VariableInfo[] getVariableInfo(TagData tagData)
  {
    VariableInfo vi1 = new VariableInfo("parameterName", "java.lang.String", true, VariableInfo.NESTED);
    VariableInfo vi2 = new VariableInfo("parameterValue", "java.lang.String", true, VariableInfo.NESTED);
    return new VariableInfo[] {vi1, vi2};
  }
}
