package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;

import java.util.LinkedList;

/**
 *  The authentication state that is kept in the session: the access token, the id
 *  of the auth cookie, the queue of authentication pages still to be completed and
 *  the URL the user first asked for.
 */
public abstract class SessionAuthenticationState
{

    /** Whether the session was started on a secure connection. */
    private boolean useSSL;

    /** The default authenticated page, without its extension. */
    private String defaultPage;

    /** The page extension, e.g. "jsp". */
    private String extension;

    /** The login page, without its extension, used when the queue is empty. */
    private String defaultLoginPage;

    /** The access token, null until the session is authenticated. */
    private AccessToken accessToken = null;

    /** The value of the auth cookie sent when the session was authenticated. */
    private String authId = null;

    /** The URL the user first asked for, null when none was stored. */
    private String initialURL = null;

    /** The authentication pages still to be completed, each a QueuedPage, head first. */
    private LinkedList pageQueue = new LinkedList();

    /**
     *  Create the authentication state of a session.
     *
     *  @param useSSL whether the session was started on a secure connection
     *  @param defaultPage the default authenticated page, without its extension
     *  @param extension the page extension, e.g. "jsp"
     *  @param defaultLoginPage the login page, without its extension
     */
    public SessionAuthenticationState(boolean useSSL, String defaultPage, String extension, String defaultLoginPage)
    {
        this.useSSL           = useSSL;
        this.defaultPage      = defaultPage;
        this.extension        = extension;
        this.defaultLoginPage = defaultLoginPage;
    }

    /**
     *  @param accessToken the access token of the authenticated user
     */
    public void setAccessToken(AccessToken accessToken)
    {
        this.accessToken = accessToken;
    }

    /**
     *  @return the access token, or null if the session is not authenticated
     */
    public AccessToken getAccessToken()
    {
        return accessToken;
    }

    /**
     *  @return true once an access token has been set
     */
    public boolean isAuthenticated()
    {
        return accessToken != null;
    }

    /**
     *  @param authId the value of the auth cookie sent to the client
     */
    public void setAuthId(String authId)
    {
        this.authId = authId;
    }

    /**
     *  @return the value of the auth cookie sent to the client, or null if none was sent
     */
    public String getAuthId()
    {
        return authId;
    }

    /**
     *  @return whether the session was started on a secure connection
     */
    public boolean getSSLRequired()
    {
        return useSSL;
    }

    /**
     *  Add an authentication page at the head of the queue, so that it comes next.
     *
     *  @param className the page name, e.g. "/changepassword"
     *  @param parameters the parameters for the page
     */
    public void addPageToQueueHead(String className, Object parameters)
    {
        pageQueue.addFirst(new QueuedPage(className, parameters));
    }

    /**
     *  Add an authentication page at the tail of the queue.
     *
     *  @param className the page name, e.g. "/changepassword"
     *  @param parameters the parameters for the page
     */
    public void addPageToQueueTail(String className, Object parameters)
    {
        pageQueue.addLast(new QueuedPage(className, parameters));
    }

    /**
     *  @return the page at the head of the queue with its extension, or the login page
     *          with its extension when the queue is empty
     */
    public String getCurrentPage()
    {
        String page = pageQueue.isEmpty() ? defaultLoginPage : ((QueuedPage) pageQueue.getFirst()).className;
        return new StringBuffer().append(page).append(".").append(extension).toString();
    }

    /**
     *  @return the parameters of the page at the head of the queue, or null when the
     *          queue is empty
     */
    public Object getParameters()
    {
        return pageQueue.isEmpty() ? null : ((QueuedPage) pageQueue.getFirst()).parameters;
    }

    /**
     *  The page at the head of the queue is done: remove it.
     */
    public void pageCompleted()
    {
        // An empty queue is left as it is.
        pageQueue.poll();
    }

    /**
     *  @param url the URL the user first asked for, relative to the context
     */
    public void setInitialURL(String url)
    {
        initialURL = url;
    }

    /**
     *  @return the URL the user first asked for, or the default page with its extension
     *          when none was stored
     */
    public String getInitialURL()
    {
        if (initialURL == null)
        {
            return new StringBuffer().append(defaultPage).append(".").append(extension).toString();
        }
        return initialURL;
    }

    /**
     *  Forget the access token, auth id, queue and initial URL, so that the session is
     *  unauthenticated again.
     */
    public void destroy()
    {
        accessToken = null;
        authId = null;
        initialURL = null;
        pageQueue.clear();
    }

    /**
     *  An authentication page in the queue with its parameters.
     */
    private static class QueuedPage
    {
        /** The page name, without its extension. */
        private String className;

        /** The parameters for the page. */
        private Object parameters;

        QueuedPage(String className, Object parameters)
        {
            this.className  = className;
            this.parameters = parameters;
        }
    }
}
