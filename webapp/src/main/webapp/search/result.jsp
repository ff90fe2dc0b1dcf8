<%@ page contentType="text/html; charset=UTF-8" import="com.drasatia.search.Result,com.drasatia.search.ResultPage" %>
<% ResultPage resultPage = (ResultPage) request.getAttribute(ResultPage.class.getName()); %>
<html>
<body>
<h1>Search results</h1>
<p class="forward">Forwarded to ${requestScope['com.drasatia.context.path']}</p>
<p class="hits">Hits <%= resultPage.getFromHits() %> to <%= resultPage.getToHits() %> of <%= resultPage.getTotalHits() %>, page <%= resultPage.getPageNumber() %> of <%= resultPage.getNumberOfPages() %></p>
<ul>
<% for (Object hit : resultPage) { %>
  <li><a href="<%= ((Result) hit).getUrl() %>"><%= ((Result) hit).getTitle() %></a></li>
<% } %>
</ul>
<p class="pages">Pages:
<% for (int i = 1; i <= resultPage.getNumberOfPages(); i++) { %>
  <a href="<%= resultPage.getUrl(i) %>"><%= i %></a>
<% } %>
</p>
</body>
</html>
