<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Analytics</title></head><body>
<h1>Analytics</h1>
<form method="post" action="${pageContext.request.contextPath}/debugui/start" target="result">
  <input type="hidden" name="param" value="start"> <button>Start</button>
</form>
<form method="post" action="${pageContext.request.contextPath}/debugui/stop" target="result">
  <input type="hidden" name="param" value="stop"> <button>Stop</button>
</form>
<a href="${pageContext.request.contextPath}/debugui/status" target="result">Status</a>
<iframe name="result" width="100%"></iframe>
</body></html>
