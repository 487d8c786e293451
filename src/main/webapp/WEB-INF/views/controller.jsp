<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Controllers</title></head><body>
<h1>Controllers</h1>
<iframe name="list" src="${pageContext.request.contextPath}/controller/get" width="100%"></iframe>
<form method="post" action="${pageContext.request.contextPath}/controller/add" target="result">
  Address <input name="controllerAddress"> Port <input name="controllerPort" value="4343">
  Username <input name="controllerUsername"> Password <input type="password" name="controllerPassword">
  <button formaction="${pageContext.request.contextPath}/controller/ping">Ping</button>
  <button>Add</button>
  <button formaction="${pageContext.request.contextPath}/controller/done">Save</button>
</form>
<form method="post" action="${pageContext.request.contextPath}/controller/delete" target="result">
  Address <input name="controllerAddress"> <button>Delete</button>
</form>
<iframe name="result" width="100%"></iframe>
</body></html>
