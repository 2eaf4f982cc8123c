/*
 * Exercises the abstract state through an empty anonymous subclass with default page /main,
 * extension jsp and login page /login, checking the page queue order and what destroy resets.
 */
package com.pelvaro.authentication.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.authentication.tokens.AccessToken;

import org.junit.Test;

/**
 *  The rules of the session's authentication state that the filter relies on.
 */
public class SessionAuthenticationStateTest
{
    private final SessionAuthenticationState state = new SessionAuthenticationState(false, "/main", "jsp", "/login") { };

    @Test
    public void queuedPagesComeBeforeTheLoginPage()
    {
        assertEquals("/login.jsp", state.getCurrentPage());
        assertNull(state.getParameters());

        state.addPageToQueueTail("/changepassword", "tail");
        // Head insert after tail insert: /terms comes first, then /changepassword, then the login
        // page again.
        state.addPageToQueueHead("/terms", "head");
        assertEquals("/terms.jsp", state.getCurrentPage());
        assertEquals("head", state.getParameters());

        state.pageCompleted();
        assertEquals("/changepassword.jsp", state.getCurrentPage());
        assertEquals("tail", state.getParameters());

        state.pageCompleted();
        // A third completion finds the queue empty and leaves it so.
        state.pageCompleted();
        assertEquals("/login.jsp", state.getCurrentPage());
    }

    @Test
    public void destroyMakesTheSessionUnauthenticated()
    {
        // With no initial URL stored, the default page with its extension is returned.
        assertEquals("/main.jsp", state.getInitialURL());
        state.setInitialURL("/main.jsp?x=1");
        state.setAccessToken(new AccessToken());
        state.setAuthId("abc");
        state.addPageToQueueTail("/changepassword", null);
        assertTrue(state.isAuthenticated());

        state.destroy();

        assertFalse(state.isAuthenticated());
        assertNull(state.getAuthId());
        assertEquals("/login.jsp", state.getCurrentPage());
        // Destroy clears the stored URL, so the default comes back.
        assertEquals("/main.jsp", state.getInitialURL());
    }
}
