<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<body>
<h1>Advanced search</h1>
<html:errors/>
<html:form action="/advancedSearch">
  <input type="hidden" name="method" value="search">
  <html:hidden property="publicationId" value="1"/>
  <p>All of the words: <html:text property="all"/></p>
  <p>The exact phrase: <html:text property="exactPhrase"/></p>
  <p>At least one of the words: <html:text property="atLeastOne"/></p>
  <p>Without the words: <html:text property="without"/></p>
  <p>Published from
    <html:select property="startDay"><html:optionsCollection property="days"/></html:select>
    <html:select property="startMonth"><html:optionsCollection property="months"/></html:select>
    <html:select property="startYear"><html:optionsCollection property="years"/></html:select>
  to
    <html:select property="toDay"><html:optionsCollection property="days"/></html:select>
    <html:select property="toMonth"><html:optionsCollection property="months"/></html:select>
    <html:select property="toYear"><html:optionsCollection property="years"/></html:select>
  </p>
  <p>Hits per page: <html:text property="pageLength"/></p>
  <p><html:submit value="Search"/></p>
</html:form>
</body>
</html>
