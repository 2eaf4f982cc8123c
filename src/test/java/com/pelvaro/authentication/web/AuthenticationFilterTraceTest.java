package com.pelvaro.authentication.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 *  The filter's trace lines with the Authentication facility switched on.  The switch is
 *  read when the filter class loads, so this class runs in a JVM of its own.
 */
public class AuthenticationFilterTraceTest
{
    @Test
    public void tracingShowsFilterDecisions() throws Exception
    {
        System.setProperty("com.pelvaro.wi.util.Trace.Authentication", "true");
        ByteArrayOutputStream err = TestWebApp.captureStandardError();
        TestWebApp app = new TestWebApp();
        try
        {
            assertEquals(302, app.get("/main.jsp").status);
            String trace = err.toString();
            String source = AuthenticationFilter.class.getName() + ": ";
            assertTrue(trace, trace.contains(source + "Init called"));
            assertTrue(trace, trace.contains(source + "Unprotected Resource: /auth/loggedout.jsp"));
            assertTrue(trace, trace.contains(source + "Wrong page requested: /main.jsp - redirect to correct page"));
        }
        finally
        {
            app.stop();
        }
    }
}
