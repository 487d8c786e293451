<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>About</title></head><body>
<h1>About</h1>
<iframe src="${pageContext.request.contextPath}/about/get" width="100%" height="300"></iframe>
</body></html>
