<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Session error</title></head>
<body>
<h1>Session error</h1>
<p>Your session is not valid.</p>
<p><a href="../auth/loggedout.jsp">Start again</a></p>
</body>
</html>
