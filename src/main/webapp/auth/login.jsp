<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.pelvaro.authentication.tokens.AccessToken" %>
<%@ page import="com.pelvaro.authentication.web.AuthenticationState" %>
<%
    // The AuthenticationFilter puts the authentication state on every filtered request.
    AuthenticationState authenticationState = (AuthenticationState) request.getAttribute("CTX_AUTHENTICATION_STATE");
    String message = null;

    if ("POST".equals(request.getMethod()))
    {
        String userName = request.getParameter("username");
        if (userName == null || userName.trim().length() == 0)
        {
            message = "Please enter a user name.";
        }
        else
        {
            // Any user name is accepted: a deployment checks the credentials here.
            authenticationState.setAuthenticated(new AccessToken());
            response.sendRedirect(authenticationState.getInitialURL());
            return;
        }
    }
%>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<% if (message != null) { %>
<p><%= message %></p>
<% } %>
<form method="post" action="login.jsp">
  <label>User name <input type="text" name="username"></label>
  <input type="submit" value="Log in">
</form>
</body>
</html>
