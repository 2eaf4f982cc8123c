<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.pelvaro.authentication.web.AuthUtilities" %>
<%
    // Log the user out: expire the auth cookie on the client and end the session.
    AuthUtilities.expireAuthCookie(request, response, "WIAuthId");
    session.invalidate();
%>
<html>
<head><title>Logged out</title></head>
<body>
<h1>Logged out</h1>
<p>You have been logged out.</p>
<p><a href="login.jsp">Log in again</a></p>
</body>
</html>
