<%@ page contentType="text/plain" import="com.drasatia.servlet.RequestBus" %><%
    RequestBus.getRequestBus(request).lookup("/com/drasatia/request/Attributes");
%>greeting: <%= request.getAttribute("greeting") %>
