<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>AirWave</title></head><body>
<h1>AirWave site fetch</h1>
<iframe name="list" src="${pageContext.request.contextPath}/airwave/get" width="100%"></iframe>
<form method="post" action="${pageContext.request.contextPath}/airwave/ping" target="result">
  Address <input name="airwaveAddress"> Username <input name="airwaveUsername">
  Password <input type="password" name="airwavePassword">
  <button>Ping</button>
  <button formaction="${pageContext.request.contextPath}/airwave/fetch">Fetch</button>
  <button formaction="${pageContext.request.contextPath}/airwave/serialize">Serialize</button>
  <button formaction="${pageContext.request.contextPath}/airwave/done">Save</button>
</form>
<form method="post" action="${pageContext.request.contextPath}/airwave/delete" target="result">
  Address <input name="airwaveAddress"> <button>Delete</button>
</form>
<iframe name="result" width="100%"></iframe>
</body></html>
