<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<h1>Mail a form</h1>
<form action="<%= request.getContextPath() %>/mail.do" method="post">
  <input type="hidden" name="method" value="sendFormAsMail">
  <p>Type: <select name="mailType">
    <option value="text_plain">plain text</option>
    <option value="text_html">plain text and HTML</option>
    <option value="html_url">plain text and the page at the URL</option>
    <option value="html_mixed">plain text, the page at the URL and attachments</option>
  </select></p>
  <p>Subject: <input type="text" name="subject"></p>
  <p>From: <input type="text" name="sender"></p>
  <p>To: <input type="text" name="recipients"> Cc: <input type="text" name="ccRecipients"> Bcc: <input type="text" name="bccRecipients"></p>
  <p>Text: <textarea name="plainContent"></textarea></p>
  <p>HTML: <textarea name="htmlContent"></textarea></p>
  <p>URL: <input type="text" name="url"></p>
  <p>Attachments (files, comma separated): <input type="text" name="attachments"></p>
  <p><input type="submit" value="Send"></p>
</form>
</body>
</html>
