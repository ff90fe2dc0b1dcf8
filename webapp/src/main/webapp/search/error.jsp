<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<body>
<h1>The search was not run</h1>
<html:errors/>
<p><a href="<%= request.getContextPath() %>/search/simple.jsp">Search again</a></p>
</body>
</html>
