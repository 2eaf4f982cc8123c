package com.pelvaro.authentication.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 *  The web application from src/main/webapp in embedded Tomcat, with a plain connector
 *  and one marked secure, and an HTTP client that keeps cookies and does not follow
 *  redirects.
 */
class TestWebApp
{
    private final Tomcat tomcat = new Tomcat();
    private final Connector secureConnector = new Connector();
    private final Context context;

    /** The cookies the client sends, by name. */
    final Map cookies = new LinkedHashMap();

    /**
     *  @param initParameters filter init parameters, name then value, that replace those in web.xml
     */
    TestWebApp(final String... initParameters) throws Exception
    {
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        secureConnector.setPort(0);
        secureConnector.setSecure(true);
        tomcat.getService().addConnector(secureConnector);
        context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        // Runs after web.xml has been read and before the filter starts.
        context.addLifecycleListener(event ->
        {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType()))
            {
                for (int i = 0; i < initParameters.length; i += 2)
                {
                    context.findFilterDef("AuthenticationFilter").getParameterMap().put(initParameters[i], initParameters[i + 1]);
                }
            }
        });
        tomcat.start();
    }

    /** Send standard error, where Trace writes, to a buffer that is returned. */
    static ByteArrayOutputStream captureStandardError()
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        return err;
    }

    ServletContext servletContext()
    {
        return context.getServletContext();
    }

    void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    Response get(String path) throws Exception
    {
        return request(false, path, null);
    }

    Response post(String path, String form) throws Exception
    {
        return request(false, path, form);
    }

    /** Send a request on the plain or the secure connector: a POST of the form when it is not null. */
    Response request(boolean secure, String path, String form) throws Exception
    {
        int port = secure ? secureConnector.getLocalPort() : tomcat.getConnector().getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        StringBuffer cookieHeader = new StringBuffer();
        for (Iterator it = cookies.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry cookie = (Map.Entry) it.next();
            cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(cookie.getKey()).append("=").append(cookie.getValue());
        }
        if (cookieHeader.length() > 0)
        {
            connection.setRequestProperty("Cookie", cookieHeader.toString());
        }
        if (form != null)
        {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.location = connection.getHeaderField("Location");
        List setCookies = connection.getHeaderFields().get("Set-Cookie");
        response.setCookies = setCookies == null ? new ArrayList() : setCookies;
        for (Iterator it = response.setCookies.iterator(); it.hasNext(); )
        {
            String setCookie = (String) it.next();
            String pair = setCookie.split(";")[0];
            String name = pair.substring(0, pair.indexOf('='));
            if (setCookie.contains("Max-Age=0"))
            {
                cookies.remove(name);
            }
            else
            {
                cookies.put(name, pair.substring(pair.indexOf('=') + 1));
            }
        }
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; )
        {
            body.write(buffer, 0, n);
        }
        response.body = body.toString("UTF-8");
        return response;
    }

    /** The parts of an HTTP response that the tests look at. */
    static class Response
    {
        int status;
        String location;
        List setCookies;
        String body;

        /** The Set-Cookie header for the named cookie, or null. */
        String setCookie(String name)
        {
            for (Iterator it = setCookies.iterator(); it.hasNext(); )
            {
                String setCookie = (String) it.next();
                if (setCookie.startsWith(name + "="))
                {
                    return setCookie;
                }
            }
            return null;
        }
    }
}
