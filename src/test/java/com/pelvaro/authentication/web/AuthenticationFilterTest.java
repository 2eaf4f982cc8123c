/*
 * Drives the filter through one embedded web application shared by all tests, started once with
 * standard error captured and stopped at the end. Each test clears the client's cookies first, so
 * it starts as a new client while server state, such as servlet context attributes, carries over.
 * Most tests log in through the login helper and follow the filter's redirects and Set-Cookie
 * headers by hand.
 */
package com.pelvaro.authentication.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  What the filter does, through the running web application.
 */
public class AuthenticationFilterTest
{
    /**
     * Everything written to standard error since start, used to check that no trace lines appear.
     */
    private static ByteArrayOutputStream err;
    private static TestWebApp app;

    @BeforeClass
    public static void start() throws Exception
    {
        err = TestWebApp.captureStandardError();
        app = new TestWebApp();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    @Before
    public void newClient()
    {
        // Dropping the cookies drops the session cookie and WIAuthId, so the test behaves as a new
        // client.
        app.cookies.clear();
    }

    /** Ask for /main.jsp?x=1 and log in over the given connector. */
    private TestWebApp.Response login(boolean secure) throws Exception
    {
        // The protected request records /main.jsp?x=1 as the initial URL, which the login then
        // redirects back to.
        assertEquals("/auth/login.jsp", app.request(secure, "/main.jsp?x=1", null).location);
        return app.request(secure, "/auth/login.jsp", "username=alice");
    }

    @Test
    public void protectedPageWithoutSessionGoesToLogin() throws Exception
    {
        TestWebApp.Response response = app.get("/main.jsp?x=1");
        assertEquals(302, response.status);
        assertEquals("/auth/login.jsp", response.location);
        // Any other page under /auth also sends a sessionless client to the login page.
        assertEquals("/auth/login.jsp", app.get("/auth/other.jsp").location);
        assertFalse("trace is off by default", err.toString().contains(AuthenticationFilter.class.getName() + ":"));
    }

    @Test
    public void loginSetsCookieAndReturnsToFirstUrl() throws Exception
    {
        assertTrue(app.get("/auth/login.jsp").body.contains("name=\"username\""));
        // An empty user name keeps the client on the login page with a message and no auth cookie.
        TestWebApp.Response empty = app.post("/auth/login.jsp", "username=");
        assertEquals(200, empty.status);
        assertTrue(empty.body.contains("Please enter a user name."));
        assertNull(empty.setCookie("WIAuthId"));

        TestWebApp.Response response = login(false);
        assertEquals(302, response.status);
        assertEquals("/main.jsp?x=1", response.location);
        // On the plain connector the cookie carries 32 lowercase hex digits and Path=/, with no
        // Secure flag.
        assertTrue(response.setCookie("WIAuthId"), response.setCookie("WIAuthId").matches("WIAuthId=[0-9a-f]{32}; Path=/"));

        app.cookies.clear();
        // A fresh client that opens the login page directly has no initial URL, so login lands on
        // the default page.
        app.get("/auth/login.jsp");
        assertEquals("/main.jsp", app.post("/auth/login.jsp", "username=bob").location);
    }

    @Test
    public void authenticatedSessionReachesPagesButNotAuthPages() throws Exception
    {
        login(false);
        TestWebApp.Response main = app.get("/main.jsp");
        assertEquals(200, main.status);
        assertTrue(main.body.contains("You are logged in."));
        // An authenticated session asking for an auth page is sent back to /main.jsp.
        assertEquals("/main.jsp", app.get("/auth/login.jsp").location);
    }

    @Test
    public void connectionModeChangeEndsSession() throws Exception
    {
        login(false);
        // A session started on the plain connector ends when it is used over the secure one, and
        // stays ended on the plain one.
        assertEquals("/auth/login.jsp", app.request(true, "/main.jsp", null).location);
        assertEquals("/auth/login.jsp", app.get("/main.jsp").location);

        app.cookies.clear();
        TestWebApp.Response secure = login(true);
        // A session started on the secure connector gets a Secure cookie and keeps working there.
        assertTrue(secure.setCookie("WIAuthId").contains("Secure"));
        assertEquals(200, app.request(true, "/main.jsp", null).status);
    }

    @Test
    public void configurationChangeEndsSessionOnlyWhenCritical() throws Exception
    {
        ServletContext context = app.servletContext();
        try
        {
            login(false);
            // The session began before any configuration was published; the first timestamp it
            // sees leaves it running.
            context.setAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY, (PropertyUpdateConfig) previous -> false);
            context.setAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY, Long.valueOf(1));
            assertEquals(200, app.get("/main.jsp").status);

            // A new timestamp makes the filter ask the configuration, which reports no critical
            // change; a repeat at the same timestamp also passes.
            context.setAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY, Long.valueOf(2));
            assertEquals(200, app.get("/main.jsp").status);
            assertEquals(200, app.get("/main.jsp").status);

            // A configuration reporting a critical change under a new timestamp ends the session
            // through the logged-out page.
            context.setAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY, (PropertyUpdateConfig) previous -> true);
            context.setAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY, Long.valueOf(3));
            TestWebApp.Response response = app.get("/main.jsp");
            assertEquals(302, response.status);
            assertEquals("/auth/loggedout.jsp", response.location);
            assertEquals("/auth/login.jsp", app.get("/main.jsp").location);
        }
        finally
        {
            // Removed so later tests on the shared app see no configuration.
            context.removeAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY);
            context.removeAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY);
        }
    }

    @Test
    public void logoutExpiresCookieAndEndsSession() throws Exception
    {
        login(false);
        TestWebApp.Response response = app.get("/auth/loggedout.jsp");
        assertEquals(200, response.status);
        assertTrue(response.body.contains("You have been logged out."));
        // Max-Age=0 with the same Path tells the client to drop the cookie; TestWebApp removes it
        // from its map.
        assertTrue(response.setCookie("WIAuthId").contains("Max-Age=0"));
        assertTrue(response.setCookie("WIAuthId").contains("Path=/"));
        assertEquals("/auth/login.jsp", app.get("/main.jsp").location);
    }

    @Test
    public void unprotectedPagesNeedNoSession() throws Exception
    {
        assertEquals(200, app.get("/auth/loggedout.jsp").status);
        // Cleared again so the error page is requested without any cookie.
        app.cookies.clear();
        assertEquals(200, app.get("/error/session.jsp").status);
    }

    @Test
    public void missingOrWrongAuthCookieIsASessionError() throws Exception
    {
        login(false);
        app.cookies.remove("WIAuthId");
        assertEquals("/error/session.jsp", app.get("/main.jsp").location);
        // A well-formed value that differs from the one sent at login fails just as a missing
        // cookie does.
        app.cookies.put("WIAuthId", "0123456789abcdef0123456789abcdef");
        assertEquals("/error/session.jsp", app.get("/main.jsp").location);
        assertTrue(app.get("/error/session.jsp").body.contains("Your session is not valid."));
    }

    @Test
    public void nonHttpRequestIsDenied() throws Exception
    {
        final StringWriter page = new StringWriter();
        // Proxies for plain ServletRequest and ServletResponse: every method returns null except
        // getWriter, which writes into page.
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ServletRequest.class }, (proxy, method, args) -> null);
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ServletResponse.class }, (proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(page, true) : null);
        final boolean[] chainCalled = { false };
        FilterChain chain = (req, res) -> chainCalled[0] = true;

        // The filter is used without init; a non-HTTP request must get the denial page and never
        // reach the chain.
        new AuthenticationFilter().doFilter(request, response, chain);

        assertTrue(page.toString().contains("<H1>Access Denied</H1>"));
        assertFalse(chainCalled[0]);
    }
}
