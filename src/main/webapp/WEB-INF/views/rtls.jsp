<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>RTLS</title></head><body>
<h1>RTLS</h1>
<iframe name="list" src="${pageContext.request.contextPath}/rtls/get" width="100%"></iframe>
<form method="post" action="${pageContext.request.contextPath}/rtls/add" target="result">
  Enable <select name="rtlsEnable"><option>true</option><option>false</option></select>
  Port <input name="rtlsPort"> Secret <input type="password" name="rtlsSecret">
  <button>Add</button>
  <button formaction="${pageContext.request.contextPath}/rtls/done">Save</button>
</form>
<form method="post" action="${pageContext.request.contextPath}/rtls/delete" target="result">
  Port <input name="port"> <button>Delete</button>
</form>
<iframe name="result" width="100%"></iframe>
</body></html>
