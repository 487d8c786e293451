<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Change password</title></head><body>
<h1>Change password</h1>
<form method="post" action="${pageContext.request.contextPath}/changepass/applypass" target="result">
  New password <input type="password" name="newpassword">
  Again <input type="password" name="verifypass">
  <button>Apply</button>
</form>
<iframe name="result" width="100%"></iframe>
</body></html>
