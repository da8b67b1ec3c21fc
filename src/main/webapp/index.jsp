<%@ taglib uri="refparam" prefix="ref" %>
value=[<ref:getRefParameter name="q"/>]
<ref:getRefParameter id="stored" name="q"/>stored=[<%= stored %>]
all=<ref:forEachRefParameter>[<%= parameterName %>=<%= parameterValue %>]</ref:forEachRefParameter>
