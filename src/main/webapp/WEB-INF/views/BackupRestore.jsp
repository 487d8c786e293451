<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Backup and restore</title></head><body>
<h1>Backup</h1>
<a href="${pageContext.request.contextPath}/backup/download">Download backup</a>
<h1>Restore</h1>
<form method="post" action="${pageContext.request.contextPath}/backup/upload" enctype="multipart/form-data" target="result">
  <input type="file" name="fileInput"> <button>Restore</button>
</form>
<iframe name="result" width="100%"></iframe>
</body></html>
