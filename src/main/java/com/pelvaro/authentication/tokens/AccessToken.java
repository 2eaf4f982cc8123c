package com.pelvaro.authentication.tokens;

/**
 *  The token that a login page hands to AuthenticationState.setAuthenticated once
 *  the user is known.  Its presence in the session state marks the session as
 *  authenticated.
 */
public class AccessToken
{
}
