package com.pelvaro.authentication.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  A utility class to carry out a number of common functions for authentication objects.
 */
public class AuthUtilities
{

    /**
     * "UTF8" is a name the Java platform accepts for UTF-8, so the UnsupportedEncodingException
     * handlers below are not expected to run.
     */
    public static final String ENCODING = "UTF8";
    
    /**
     * A single generator is created when the class loads and is shared by every call to
     * addAuthCookie.
     */
    private static final SecureRandom rng = new SecureRandom();
    
    /**
     *  Add the auth cookie to the supplied HTTP response.
     *
     *  @param request a HttpServletRequest
     *  @param response a HttpServletResponse
     *  @param authCookie the name of the auth cookie
     *  @return a hex representation of the random token
     */
	public static String addAuthCookie(HttpServletRequest request,
					   HttpServletResponse response,
					   String authCookie)
        throws NoSuchAlgorithmException
    {
        // Create a random identifier for the auth cookie
        byte[] tokenBits = new byte[16];
        // The token is 16 random bytes (128 bits). The same hex string is returned so the caller
        // can keep it and later compare it with the cookie value.
        rng.nextBytes( tokenBits );
        String authToken = bytesToHexString(tokenBits);
        
        Cookie cookie = null;
	try
            {
                // The cookie name is URL-encoded here. readAuthCookie and expireAuthCookie encode
                // the name the same way before looking it up, so all three must use ENCODING. Hex
                // digits are unchanged by encoding.
                cookie = new Cookie(URLEncoder.encode( authCookie, ENCODING ),
                                    URLEncoder.encode( authToken, ENCODING ));
            }
        catch (java.io.UnsupportedEncodingException uee)
            {
                // ENCODING should be found
		// uee should never happen
                throw new RuntimeException( "Encoding not found: " + uee.getMessage() );
            }
	// getCookiePath gives the context path plus "/". For example, "/app" gives "/app/" and the
	// root context "" gives "/". This path limits the cookie to this application.
	cookie.setPath( getCookiePath(request) );

	/*
	 * If the connection is secure then tell the client to only send the
	 * cookie on secure connections.
	 */
	if (request.isSecure()) cookie.setSecure(true);

	/*
	 * Add the cookie to the response so that it will be sent back to the
	 * client.
	 */
	response.addCookie(cookie);
        
        return authToken;
    }
    
    /**
     *  Expire the auth cookie on the client.
     *
     *  @param request a HttpServletRequest
     *  @param response a HttpServletResponse
     *  @param authCookie the name of the auth cookie
     */
    public static void expireAuthCookie(HttpServletRequest request,
					HttpServletResponse response,
                                        String authCookie)
    {
	Cookie tokenCookie = null;
        
	try
            {
                tokenCookie = getCookie( request, URLEncoder.encode( authCookie, ENCODING) );
            }
        catch (java.io.UnsupportedEncodingException uee )
            {
                // ENCODING should be found
                throw new RuntimeException( "Encoding not found: " + uee.getMessage() );
            }
        
	if( tokenCookie != null )
        {
                /* If the connection is secure then make sure that the
                 * cookie is only sent on secure connections.
                 */
                if(request.isSecure())
                    tokenCookie.setSecure(true);
                // The path and secure flag are set the same way as in addAuthCookie so the client
                // treats this as the same cookie. A max age of 0 tells the client to delete it.
                tokenCookie.setPath( getCookiePath(request) );
                tokenCookie.setMaxAge(0);
                response.addCookie(tokenCookie);
        }
    }
    
    /**
     *  Read the auth cookie
     *
     *  @param request a HttpServletRequest
     *  @param authCookieName the name of the auth cookie
     *  @return the decoded value of the auth cookie, or an empty string if there is none
     */
    public static String readAuthCookie( HttpServletRequest request , String authCookieName )
    {
        // If the request has no matching cookie, the method returns "" rather than null.
        String authCookie = "";
        Cookie cookie = null;
        try
            {
                cookie = getCookie( request, URLEncoder.encode( authCookieName, ENCODING) );
                if( cookie != null )
                    authCookie = URLDecoder.decode( cookie.getValue(), ENCODING );
            }
        catch (java.io.UnsupportedEncodingException uee)
            {
                // ENCODING should be found
                throw new RuntimeException( "Encoding not found: " + uee.getMessage() );
            }
        return authCookie;
    }

    /**
     *  A private method to retrieve the cookie with a specified name.
     *
     *  @param request a HttpServletRequest
     *  @param name name for retrieved cookie
     *
     *  @return Cookie with a matching name, null if there is no match..
     */
    private static Cookie getCookie(HttpServletRequest request, String name)
    {
	/*
	 * Get the array of cookies sent with the request.
	 */
	Cookie[] cookies = request.getCookies();

	/*
	 * If there aren't any cookies return early.
	 */
	if (cookies == null) return(null);

	/*
	 * Find the cookie that we are looking for and return it.
	 */
	for(int i = 0; i < cookies.length; i++) {
		Cookie cookie = cookies[i];
		// Null entries in the cookie array are skipped. Names are compared exactly and
		// case-sensitively.
		if (cookie != null) {
			String thisName = cookie.getName();
			if (thisName.equals(name))
			{
				return cookie;
			}
		}
	}

	return null;
    }
    

    /**
     *  Convert an array of bytes to a hex String, two digits for each byte.
     * @param bytes byte array to convert 
     * @return String containing bytes as a hex string
     */
    public static String bytesToHexString(byte[] bytes)
    {
        StringBuffer hexBytes = new StringBuffer();
        // A null array gives an empty string.
        if (bytes != null)
        {
            for( int i = 0; i < bytes.length; i++ )
            {
                // The 0xFF mask stops negative bytes from being sign-extended. Without it, byte -1
                // would give "ffffffff" instead of "ff". The 0x100 bit makes three digits, and
                // the first is dropped, so every byte gives two: 0x0a gives "0a".
                hexBytes.append( Integer.toHexString( 0x100 | (0xFF & bytes[i]) ).substring(1) );
            }
        }
        return hexBytes.toString();
    }

    /**
     *  Get the path to use for the auth cookie.  For authentication
     *	the cookie path is the context path.
     *
     *  @param request A HttpServletRequest
     *  @return a String of the cookies path, based on the Context path
     */
    public static String getCookiePath(HttpServletRequest request)
    {
	// return our current context path
	return new StringBuffer().append(request.getContextPath()).append("/").toString();
    }
    
    /**
     * Recursive method to retrieve all resource paths matching the given source path.  
     * 
     * @param context ServletContext to use.
     * @param source Resource path.
     * @return the set of leaf resource paths found under the source path
     */
    public static Set getResourcePaths(ServletContext context, String source)
    {
    	Set resources = new HashSet();
        
        // A null context, or a null or empty source, gives an empty set.
        if (context == null || source == null || source.length() <= 0)
        {
            return resources;
        }
        
        Collection pages = context.getResourcePaths(source);
        // If the container lists no children, source is treated as a single resource and returned
        // as it is. For example, "/auth/login.jsp" gives a set holding only that path.
        if (pages == null || pages.size() == 0)
        {
            resources.add(source);
        }
        else
        {
            Iterator it = pages.iterator();
            while (it.hasNext())
            {
                String resource = (String) it.next();
                // Each child path is expanded recursively down to its leaves. The set drops any
                // duplicates.
                resources.addAll(getResourcePaths(context, resource));
            }
        }
        return resources;
    }
    
}
