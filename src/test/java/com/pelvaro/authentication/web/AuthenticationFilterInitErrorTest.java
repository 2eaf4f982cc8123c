package com.pelvaro.authentication.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 *  A filter whose settings can't be read sends every filtered request to the server error
 *  page.  The error flag is static, so this class runs in a JVM of its own.
 */
public class AuthenticationFilterInitErrorTest
{
    @Test
    public void initErrorSendsEveryFilteredRequestToServerErrorPage() throws Exception
    {
        // Tomcat refuses a resource path without its leading "/".
        TestWebApp app = new TestWebApp("UNPROTECTED_DIRECTORIES", "error/");
        try
        {
            assertEquals("/error/server.html", app.get("/main.jsp").location);
            assertEquals("/error/server.html", app.get("/auth/login.jsp").location);
            TestWebApp.Response page = app.get("/error/server.html");
            assertEquals(200, page.status);
            assertTrue(page.body.contains("authentication settings"));
        }
        finally
        {
            app.stop();
        }
    }
}
