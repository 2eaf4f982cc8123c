<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Main</title></head>
<body>
<h1>Main</h1>
<p>You are logged in.</p>
<p><a href="auth/loggedout.jsp">Log out</a></p>
</body>
</html>
