<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Properties</title></head><body>
<h1>Properties</h1>
<ul>
  <li><a href="${pageContext.request.contextPath}/controller">Controllers</a></li>
  <li><a href="${pageContext.request.contextPath}/airwave">AirWave</a></li>
  <li><a href="${pageContext.request.contextPath}/rtls">RTLS</a></li>
  <li><a href="${pageContext.request.contextPath}/monitoring">Monitoring</a></li>
  <li><a href="${pageContext.request.contextPath}/backup">Backup and restore</a></li>
  <li><a href="${pageContext.request.contextPath}/changepass">Change password</a></li>
  <li><a href="${pageContext.request.contextPath}/debugui">Analytics</a></li>
  <li><a href="${pageContext.request.contextPath}/about">About</a></li>
</ul>
</body></html>
