<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Monitoring</title></head><body>
<h1>Health</h1>
<iframe src="${pageContext.request.contextPath}/monitoring/health" width="100%" height="300"></iframe>
<h1>Meridian status</h1>
<iframe src="${pageContext.request.contextPath}/monitoring/statusMeridian" width="100%"></iframe>
</body></html>
