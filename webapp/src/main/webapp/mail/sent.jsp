<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<body>
<h1>Sent</h1>
<p>The form "<bean:write name="mailForm" property="subject"/>" is mailed to <bean:write name="mailForm" property="recipients"/>.</p>
</body>
</html>
