package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 *  This class is a filter that checks all requests to pages in the
 *  protected directories.  It checks for an active session through the
 *  user's session object/cookies and authenticates them appropriately.
 */
public class AuthenticationFilter implements Filter
{
    /**
     * This attributes value represents the key to look up the configuration 
     * object for the Filter. The value will either be a valid Object or <code>null</code>, 
     * depending on whther or not configuration is being used. The value of 
     * of this attribute will be cached in the users session for future comparison with 
     * it's timestamp counterpart,  CONFIG_TIMESTAMP_KEY.
     * 
     */
    public static final String CONFIG_OBJECT_KEY = "com.pelvaro.web.authentication.configuration.object";

    /**
     * This attributes value represents the key to look up the 
     * configuration timestamp used by the filter. This allows 
     * us to determine if the configuration being used by the 
     * server has changed and if we should update the users session.
     * 
     */
    public static final String CONFIG_TIMESTAMP_KEY = "com.pelvaro.web.authentication.configuration.timestamp";


    
    /**
     * Flag to determine if tracing should be enabled.  Configurable through Trace facility.
     * 
     */
    private final static boolean AUTHENTICATION_TRACING_ENABLED = Trace.enabled("Authentication");

    /** The page extension to use for the authentication pages */
    private static final String PAGE_EXTENSION = "jsp";

    /** The name of the variable that stores the authentication state */
    private final static String AUTHSTATE_VARIABLE_NAME = "CTX_AUTHENTICATION_STATE";

    /** ServletContext of the current application */
    private ServletContext slContext = null;

    /**
     *  Pages that can be accessed without a valid session.
     */
    private Set UNPROTECTED_URLS = null;

    /**
     *  The authentication subdirectory.
     */
    private String AUTH_SUBDIR = null;
    
    /**
     *  The landing page for the user logging in.
     */
    private String LOGIN_PAGE = null;
    
    /**
     *  The logged out page for the user.
     */
    private String LOGGED_OUT_PAGE = null;
    
    /**
     * The error page for the user.
     */
    private String SESSION_ERROR_URL = null;
    
    /**
     * Default authenticated page to forward to for a successfully authenticated session.
     */
    private String DEFAULT_AUTHENTICATED_PAGE = null;
    
    /**
     * Page to which a user will be redirected in the event of a configuration setup problem.
     */
    private String SERVER_ERROR_PAGE = null;
    
    /**
     * Flag to determine if we have an error while parsing out the
     * unprotected resources configured in the web.xml. If this is 
     * true then the server admin needs to fix the configuration 
     * problem and restart the server.
     * 
     */
    private static volatile boolean errorInInitialisation = false;
    
    
    /**
     * This is the name of the cookie whose value must equal the authId kept in the session state.
     */
    private static final String COOKIE_AUTH="WIAuthId";



    public AuthenticationFilter()
    {
    }

    public void init(FilterConfig fc)
    {
        trace( "Init called" );
        
        // Save the ServletContext of the current application
        slContext = fc.getServletContext();
        
        // Each setting is read once at init. The values are then joined directly into
        // context-relative paths, so they must begin with "/" where a path follows.
        AUTH_SUBDIR= fc.getInitParameter("AUTH_SUBDIR");
        LOGIN_PAGE= fc.getInitParameter("LOGIN_PAGE");       
        LOGGED_OUT_PAGE = fc.getInitParameter("LOGGED_OUT_PAGE");
        SESSION_ERROR_URL = fc.getInitParameter("SESSION_ERROR_URL");
        DEFAULT_AUTHENTICATED_PAGE = fc.getInitParameter("DEFAULT_AUTHENTICATED_PAGE");
        SERVER_ERROR_PAGE = fc.getInitParameter("SERVER_ERROR_PAGE");

        // Single unprotected pages, comma separated.
        String unprotectedPages = fc.getInitParameter("UNPROTECTED_PAGES");

        /* We now need to configure this sites unprotected pages. We will first look for any
         * URL that represents a directory that contains resources to be ignored, then add it
         * to our collection of unprotected URL's. Then we check for any single file resource
         * and do the same.
         */
        String unprotectedDirs = fc.getInitParameter("UNPROTECTED_DIRECTORIES");

        /*
         * If there is a problem with the web.xml configuration for the AuthenticationFilter
         * then we set a flag for the AuthenticationFilter.doFilter() method to block all requests.
         */
        
        try {

            // Any exception while building the unprotected set sets the static flag. That flag is
            // never cleared here, so every request to any instance of this filter is then sent to
            // SERVER_ERROR_PAGE.
            UNPROTECTED_URLS = new HashSet();
            
            if (unprotectedDirs != null)
            {
                // Entries are split on commas without trimming, so "a, b" keeps the leading space
                // in " b". That entry would then never match a request path.
                String[] dirs = unprotectedDirs.split(",");
                
                for (int i = 0; i < dirs.length; ++i)
                {
                    // Directories are expanded into their leaf resources only once, here.
                    // Resources that appear later under those directories stay protected.
                    UNPROTECTED_URLS.addAll(AuthUtilities.getResourcePaths(slContext, dirs[i]));
                }
            }
            
            if (unprotectedPages != null)
            {
                // Single pages are stored as given and later compared exactly with the
                // context-relative request path.
                UNPROTECTED_URLS.addAll(Arrays.asList(unprotectedPages.split(",")));
            }

            
            if (AUTHENTICATION_TRACING_ENABLED)
            {
                Iterator iter = UNPROTECTED_URLS.iterator();
                while (iter.hasNext())
                {
                    trace( "Unprotected Resource: " + iter.next());
                }
            }
        } catch (Exception e) {
            errorInInitialisation = true;
        }
    }

    public void destroy()
    {
        trace("Destroy called");
    }

    /**
     *  Filters the request to ensure that the user is allowed to be here.
     */
    public void doFilter(ServletRequest request,
			 ServletResponse response,
			 FilterChain chain)
        throws IOException, ServletException
    {
	if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse) )
        {
            trace( "Not HTTP - discarding to be safe" );
            // Non-HTTP requests get a fixed denial page, and the rest of the chain is never
            // called.
            response.getWriter().println( "<HTML><BODY><H1>Access Denied</H1></BODY></HTML>" );
            return;
        }
        
	HttpServletRequest req = (HttpServletRequest) request;
	HttpServletResponse res = (HttpServletResponse) response;
        // Passing true creates a session on every request, even for unprotected pages, so the
        // authentication state always has somewhere to live.
        HttpSession   session = req.getSession(true);
        
        // Determine if we have experienced an error in processing initialisation
        // parameters. If so, then we must issue a redirect to the configured
        // server error page. This must be configured in the web.xml as well.
        if (errorInInitialisation)
        {
            // Whenever we need to redirect, we first give the response a
            // reset.
            res.reset();
            // reset() clears buffered headers and body before the redirect. It throws
            // IllegalStateException if the response is already committed.
            res.sendRedirect(req.getContextPath() + SERVER_ERROR_PAGE);
            return;
        }
        
        /* Check to see whether the current URI is a protected resource. If it is protected then we
         * continue with our processing, otherwise we let it through. 
	 */

        String requestURI = URLDecoder.decode(req.getRequestURI(), AuthUtilities.ENCODING);
        trace( "Request uri " + requestURI);
        
        // requestURI has already been URL-decoded. Unprotected entries and page names are
        // therefore compared in decoded form, so "%20" in the request matches a space in the
        // configuration.
        String contextPath = req.getContextPath();
        
        trace("Request contextPath " + contextPath);
        
        if (!requestURI.startsWith(contextPath))
        {
            // Whenver we need to redirect, a reset is done
            res.reset();
            res.sendRedirect(req.getContextPath() + AUTH_SUBDIR + LOGIN_PAGE + "." + PAGE_EXTENSION);
            return;
        }
        
        // For example, context "/app" and URI "/app/auth/login.jsp" give requestPath
        // "/auth/login.jsp". getRequestURI never includes the query string.
        String requestPath = requestURI.substring(contextPath.length());
        trace("Request received for " + requestPath);
	/* Check if this page is not protected.  If it is not protected
         * then allow the user access.  If it is protected then continue.
         */
        boolean notProtected = false;

        if (UNPROTECTED_URLS != null)
        {
            // This is exact set membership. A directory entry does not cover paths below it unless
            // they were expanded at init.
            notProtected = UNPROTECTED_URLS.contains(requestPath);
            if (notProtected)
            {
                trace("Page not protected");
            }
        }
        
        /*
         *  The state of the authentication process for this session.
         *  If this session is freshly created then create a new session based state to store the authentication state.
         *  If this session is not freshly created then it should already have a state stored
         */
        Object state = session.getAttribute(AUTHSTATE_VARIABLE_NAME);
        SessionAuthenticationStateImpl sessionState;
        // The instanceof check is false for null and for any other type stored under the same
        // name. Both cases replace the attribute with a fresh state.
        if (state instanceof SessionAuthenticationStateImpl)
        {
            sessionState = (SessionAuthenticationStateImpl) state;
        }
        else
        {
            trace("Creating new authentication state");
            // The default page is stored with the context path already in front. The login page is
            // kept relative.
            sessionState = new SessionAuthenticationStateImpl(req.isSecure(), req.getContextPath() + DEFAULT_AUTHENTICATED_PAGE, PAGE_EXTENSION, LOGIN_PAGE);
            session.setAttribute(AUTHSTATE_VARIABLE_NAME, sessionState);
        }
        
        /*
         * Wrap the session authentication state in a per request authentication state
         * manager which include the HttpServletRequest and HttpServletResponse
         */
        AuthenticationState authenticationState = new AuthenticationStateImpl(this, sessionState, req, res);
        /*
         * Register this authentication state in the current request.
         */
        req.setAttribute(AUTHSTATE_VARIABLE_NAME, authenticationState);

        // Process the unprotected resources.
        if (notProtected)
        {
            /*
             * This page does not need to be processed so the filter can let
             * it through.  The request can go to the page.
             */
            trace("Page not protected - allowing through");
            // The authentication state was registered on the request above, so unprotected pages
            // can still reach it.
            chain.doFilter(req, res);
            return;
        }

        // Grab the servlet context, which should hold the config object.
        ServletContext servletContext = session.getServletContext();

        /* The reference to the configuration objet is first retieved from the
         * ServletContext for this application and then stored in the users session.
         * If the object does not exist we know that Configuration is not being used.
         */
        if (servletContext.getAttribute(CONFIG_TIMESTAMP_KEY) != null &&
            servletContext.getAttribute(CONFIG_OBJECT_KEY) != null)
        {

            // There is a configuration set we need to make sure it is of the correct type
            if (servletContext.getAttribute(CONFIG_OBJECT_KEY) instanceof PropertyUpdateConfig)
            {
                // Get the timestamps out of the session
                if ((session.getAttribute(CONFIG_TIMESTAMP_KEY) == null) && 
                    (session.getAttribute(CONFIG_OBJECT_KEY) == null)) 
                {
                    // The first protected request that sees a configuration copies both the
                    // timestamp and the object into the session. Later requests compare against
                    // this copy.
                    trace("Adding authentication configuration information to session");

                    // Populate the session with the valid configuration
                    session.setAttribute(CONFIG_TIMESTAMP_KEY, servletContext.getAttribute(CONFIG_TIMESTAMP_KEY));
                    session.setAttribute(CONFIG_OBJECT_KEY, servletContext.getAttribute(CONFIG_OBJECT_KEY));                    
                }

                // Compare the current configuration timestamp with the one held by the session
                if (!servletContext.getAttribute(CONFIG_TIMESTAMP_KEY).equals(session.getAttribute(CONFIG_TIMESTAMP_KEY)))
                { 
                    // The contents of the new config variables won't be the same. We need to check
                    // to see if any critical properties have changed
                    if (((PropertyUpdateConfig)servletContext.getAttribute(CONFIG_OBJECT_KEY)).hasCriticalUpdates((PropertyUpdateConfig)session.getAttribute(CONFIG_OBJECT_KEY)))
                    {
                            // A critical change ends the session. The response is reset and the
                            // user is sent to the logged-out page so a new session starts.
                            trace("Authentication configuration changed - invalidate session");

                            // The authentication configuration that this filter uses has changed, invalidate session.
                            session.invalidate();

                            res.reset();
                            res.sendRedirect(req.getContextPath() + AUTH_SUBDIR + LOGGED_OUT_PAGE + "." + PAGE_EXTENSION);
                            return;
                       }
                     else
                     {
                         // Only the timestamp is refreshed here. The session keeps its original
                         // config object, so later checks still compare against the configuration
                         // this session started with.
                         trace("Configuration changed - authentication configuration identical" );

                         // We need to update the information held by this session if 
                         // we are here since the configuration has been updated.
                         session.setAttribute(CONFIG_TIMESTAMP_KEY, servletContext.getAttribute(CONFIG_TIMESTAMP_KEY));
                     }
                }
            }
            else 
            {
                trace("Object set is not an instance of PropertUpdateConfig");
            }
        }
        else
        {
            trace("Authentication configuration not set");
        }


        // Save the authID for later comparison
        String authID = sessionState.getAuthId();
        
        // Declare an authCookie and set it to an empty string
        String authCookie = "";

        // This is "" when the request carries no WIAuthId cookie.
        authCookie = AuthUtilities.readAuthCookie( req, COOKIE_AUTH);
        
        /*
         * Process the request to determine the state of the sessions authentication process and take the required action.
         */
        if (!sessionState.isAuthenticated())
        {
            // Not authenticated yet so this should be the authentication state jsp the filter should let this through.
            String correctPage = AUTH_SUBDIR + sessionState.getCurrentPage();

            trace("Correct page is " + correctPage);

            // An unauthenticated session may only reach the single page its state names as
            // current. Any other path, including other auth pages, is redirected there.
            if (!requestPath.equals(correctPage))
            {
                trace("Wrong page requested: " + requestPath + " - redirect to correct page");
                
                // Save desired request so a user can be redirected to their desired
                // page upon authentication.
                String url = requestPath;
                // The query string is added back so the user can return to the exact URL after
                // login. For example, "/main.jsp" with "x=1" is stored as "/main.jsp?x=1",
                // relative to the context.
                if (req.getQueryString() != null)
                {
                    url = new StringBuffer().append(requestPath).append("?").append(req.getQueryString()).toString();
                }
                authenticationState.setInitialURL(url);

                trace(new StringBuffer().append("Stored requested URL ").append(url).append("in AuthenticationState.").toString());
                
                // Redirect out of this page.
                if (session.isNew())
                {
                    // For a new session, resetBuffer() keeps headers that reset() would clear,
                    // which can include the session cookie just issued. Without that cookie, the
                    // redirected request would arrive with no session and start again.
                    res.resetBuffer();
                }
                else
                {
                    res.reset();
                }
                res.sendRedirect(req.getContextPath() + correctPage);
            }
            else
            {
                // User is in the correct page but is not authenticated so let them through
                trace("Allowing through to authentication page");
                chain.doFilter(req, res);
            }
        }
        else
        {
            // User is authenticated.
            if (authCookie != null && authCookie.equals(authID))
            {
                /*
                 * Authenticated and the authentication cookie are valid.
                 * This could be legitimate.
                 * There are other cases which need to be checked for though before letting this request through.
                 * 1.  They have swapped to a different connection.
                 */
                if (req.isSecure() != sessionState.getSSLRequired())
                {
                    // Not the same so there are issues.
                    trace("Connection mode changed - invalidate session");

                    // The connection type has changed, invalidate session.
                    session.invalidate();

                    // The SSL mode recorded when the state was created must match this request in
                    // both directions. A switch either way ends the session and restarts login.
                    res.reset();
                    res.sendRedirect(req.getContextPath() + AUTH_SUBDIR + LOGIN_PAGE + "." + PAGE_EXTENSION);
                    return;
                }
                /*
                 * 2.  They have requested the login page.  In this case send them on to the correct page.
                 */
                if (requestPath.startsWith(AUTH_SUBDIR))
                {
                    // User is authenticated but is requesting an auth page so send them to the authenticated page
                    trace("Authenticated user/client requesting auth page- redirect to authenticated page");
                    // This is a prefix match, so any path under AUTH_SUBDIR sends an authenticated
                    // user to the default page instead.
                    res.reset();
                    res.sendRedirect(req.getContextPath() + DEFAULT_AUTHENTICATED_PAGE + "." + PAGE_EXTENSION);
                }
                else
                {
                    // User is authenticated and not heading for the auth pages so let it on through
                    trace("Authenticated user/client - allowing through");
                    chain.doFilter(req, res);
                }               
            }
            else
            {
                // There isn't an authcookie or the authcookie is different to the authID so go to the session error page.
                trace("Inconsistent session state - redirecting to error page");
                // An authenticated session also needs the WIAuthId cookie issued at login. A
                // session id whose cookie is missing or different is refused.
                res.reset();
                res.sendRedirect(req.getContextPath() + SESSION_ERROR_URL);
            }
        }
    }

    /**
     *  Wrapper for Trace.trace
     */
    private void trace(String message)
    {
        // The flag is fixed when the class loads. Callers still build their message strings even
        // when tracing is off.
        if (AUTHENTICATION_TRACING_ENABLED)
        {
            Trace.trace(this, message);
        }
    }
    


    /**
     * A per request authentication state backed by the session authentication state,
     * which destroys the authentication resources when it is unbound from the session.
     */
    private final static class AuthenticationStateImpl implements AuthenticationState, HttpSessionBindingListener
    {
        
        /** The filter that created this AuthenticationStateImpl and will therefore use it. */
        private AuthenticationFilter filter;
        
        /** The SessionAuthenticationState that backs this AuthenticationStateImpl on this session. */
        private SessionAuthenticationState sas;
        
        /** The HttpServletRequest that this AuthenticationStateImpl has wrapped. */
        private HttpServletRequest  request;
        
        /** The HttpServletResponse that this AuthenticationStateImpl has wrapped. */
        private HttpServletResponse response;
        
    
        /**
         * Creates an AuthenticationStateImpl for a particular request.
         * @param filter the filter that created this AuthenticationStateImpl
         * @param sas the SessionAuthenticationState that will back this AuthenticationStateImpl
         * @param request the HttpServletRequest that will be wrapped
         * @param response the HttpServletResponse that will be wrapped
         */
        public AuthenticationStateImpl(AuthenticationFilter filter,
                                       SessionAuthenticationState sas,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
        {
            // The request and response are kept so setAuthenticated can issue the auth cookie.
            // That means this object is only usable during the request it was created for.
            this.filter    = filter;
            this.sas       = sas;
            this.request   = request;
            this.response  = response;
        }
         
        /**
         * No action required when the AuthenticationStateImpl is stored in the session
         * @param event the HttpSessionBindingEvent arising from the AuthenticationStateImpl
         * being stored in the session.
         */
        public void valueBound(HttpSessionBindingEvent event)
        {
            // no action
        }
    
        /**
         * Handle the termination of the session.
         * Remove and reset resources in the session when a session is terminated
         * @param event the HttpSessionBindingEvent arising from the AuthenticationStateImpl
         * being removed from the session.
         */
        public void valueUnbound(HttpSessionBindingEvent event)
        {
            // This destroys the shared session state, not just this wrapper.
            destroy();
        }

        // Store the access token and send a new auth cookie, keeping its id in the session state.
        public void setAuthenticated(AccessToken accessToken)
        {
                try
                {
                    sas.setAccessToken(accessToken);
                    filter.trace("Newly authenticated - sending auth cookie");
                    // The cookie must be added while the response is still uncommitted. Its token
                    // becomes the authId that doFilter compares with the WIAuthId cookie on later
                    // requests.
                    String authId = AuthUtilities.addAuthCookie(request, response, COOKIE_AUTH);
            
                    sas.setAuthId(authId);
                }
                catch (NoSuchAlgorithmException nsae)
                {
                    filter.trace("Encryption algorithm not found: " + nsae.getMessage());
                    sas.destroy();
                    sas = null;
                    throw new RuntimeException("Encryption algorithm not found: " + nsae.getMessage());
		}
                catch (RuntimeException e)
                {
                    // We have caught an exception so destroy the AuthenticationState and rethrow the exception.
                    filter.trace("Runtime exception thrown: " + e.getMessage() + " - destroy auth state");
                    // After any failure the session state is destroyed and the field is nulled.
                    // Every later call on this wrapper then throws NullPointerException.
                    sas.destroy();
                    sas = null;
                    throw e;
                }

        }
        
        /**
         * This method and the ones below delegate to the session state, so their effects last
         * across requests in the same session.
         */
        public void addPageToQueueHead(String className, Object parameters)
        {
            sas.addPageToQueueHead(className, parameters);
        }
        
        public void addPageToQueueTail(String className, Object parameters)
        {
            sas.addPageToQueueTail(className, parameters);
        }
        
        public Object getParameters()
        {
            return sas.getParameters();
        }
        
        public String getCurrentPage()
        {
            return sas.getCurrentPage();
        }
        
        public void pageCompleted()
        {
            sas.pageCompleted();
        }
        
        public boolean isAuthenticated()
        {
            return sas.isAuthenticated();
        }
        
        public AccessToken getAccessToken()
        {
            return sas.getAccessToken();
        }
    
        /**
         * Destroy the authentication resources for this authentication state
         * Calls the implementation of destroy in SessionAuthenticationState which will carry out the real work.
         */
        public void destroy()
        {
            sas.destroy();
        }

        public void setInitialURL(String url)
        {
            sas.setInitialURL(url);
        }

        public String getInitialURL()
        {
            return sas.getInitialURL();
        }
    }
    
    /**
     * This is a private subclass so that the instanceof check in doFilter only accepts states
     * created by this filter.
     */
    private final static class SessionAuthenticationStateImpl extends SessionAuthenticationState
    {

        /**
         * Create a SessionAuthenticationStateImpl to store the current authentication
         * state, access token and other resources for a particular session.
         * @param useSSL a boolean controlling whether the client is using SSL.
         */
        public SessionAuthenticationStateImpl(boolean useSSL, String defaultPage, String extension, String defaultLoginPage)
        {
            super(useSSL, defaultPage, extension, defaultLoginPage);
        }
    }
}
