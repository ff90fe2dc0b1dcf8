<%@ page contentType="text/plain" %>user: <%= ((neo.xredsys.api.User) request.getAttribute("com.drasatia.user")).getName() %>
