package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;

/**
 *  The authentication state of a session as the pages see it.  The AuthenticationFilter
 *  puts one on every filtered request as the attribute "CTX_AUTHENTICATION_STATE".
 */
public interface AuthenticationState
{

    /**
     *  Mark the session as authenticated and send the auth cookie to the client.
     *
     *  @param accessToken the token for the authenticated user
     */
    public void setAuthenticated(AccessToken accessToken);

    /**
     *  Add an authentication page at the head of the queue, so that it comes next.
     *
     *  @param className the page name, e.g. "/changepassword"
     *  @param parameters the parameters for the page
     */
    public void addPageToQueueHead(String className, Object parameters);

    /**
     *  Add an authentication page at the tail of the queue.
     *
     *  @param className the page name, e.g. "/changepassword"
     *  @param parameters the parameters for the page
     */
    public void addPageToQueueTail(String className, Object parameters);

    /**
     *  @return the parameters of the current authentication page, or null if the queue is empty
     */
    public Object getParameters();

    /**
     *  @return the current authentication page with its extension, relative to the
     *          authentication subdirectory
     */
    public String getCurrentPage();

    /**
     *  The current authentication page is done: remove it from the queue.
     */
    public void pageCompleted();

    /**
     *  @return true once an access token has been set
     */
    public boolean isAuthenticated();

    /**
     *  @return the access token, or null if the session is not authenticated
     */
    public AccessToken getAccessToken();

    /**
     *  Forget the access token, auth id, queue and initial URL.
     */
    public void destroy();

    /**
     *  @param url the URL the user first asked for, relative to the context
     */
    public void setInitialURL(String url);

    /**
     *  @return the URL the user first asked for, or the default authenticated page
     */
    public String getInitialURL();
}
