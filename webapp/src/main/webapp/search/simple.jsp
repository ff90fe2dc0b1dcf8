<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<body>
<h1>Search</h1>
<html:errors/>
<html:form action="/search">
  <input type="hidden" name="method" value="search">
  <html:hidden property="publicationId" value="1"/>
  <p>Words: <html:text property="searchString"/></p>
  <p>Hits per page: <html:text property="pageLength"/></p>
  <p><html:submit value="Search"/></p>
</html:form>
</body>
</html>
