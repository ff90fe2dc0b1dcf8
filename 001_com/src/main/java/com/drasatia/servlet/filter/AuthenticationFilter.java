/*
 * Authenticates each HTTP request and then runs the rest of the filter chain as the logged-in JAAS
 * Subject. init must run before any request: it checks the injected settings, looks up the realm,
 * creates one nonce generator for all requests, and registers a listener that empties the login
 * cache whenever a matching IOEvent arrives. For each request, the composite factory picks an
 * AuthScheme, and that scheme is the key into the loggedIn cache. A cache hit skips the JAAS
 * login; a miss runs login and caches the Subject it returns. Failed authentication ends in 401,
 * and exceptions thrown by later filters become 404, 403 or 500.
 */
package com.drasatia.servlet.filter;

import com.drasatia.auth.Realm;
import com.drasatia.auth.RealmRegistry;
import com.drasatia.nursery.Inject;
import com.drasatia.servlet.GenericFilter;
import com.drasatia.servlet.auth.AuthScheme;
import com.drasatia.servlet.auth.AuthSchemeFactory;
import com.drasatia.servlet.auth.CompositeAuthSchemeFactory;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.util.cache.Cache;
import neo.xredsys.api.APIUtil;
import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOEventFilter;
import neo.xredsys.api.IOEventListener;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.User;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.NDC;

@SuppressWarnings("unchecked")
public class AuthenticationFilter extends GenericFilter {

    /**
     * Subjects of earlier successful logins, keyed by the AuthScheme built for each request;
     * whether a later request hits depends on how AuthScheme compares as a key, and the event
     * listener empties the whole cache at once.
     */
    @Inject
    protected Cache<AuthScheme, Subject> loggedIn;
    @Inject
    private RealmRegistry mRealmRegistry;
    /**
     * Must be non-blank after init; passed to every scheme factory and, when login succeeds, sent
     * in the heartbeat payload.
     */
    @Inject
    private String mSubSystem;
    @Inject
    private String mRealmId;
    @Inject
    private EventManager mEventManager;
    /**
     * When blank, each scheme's own login context name is used; when set, it overrides the name
     * for every scheme.
     */
    @Inject
    private String mLoginContext;
    @Inject
    private CompositeAuthSchemeFactory mAuthSchemeFactory;
    /**
     * When false, 401 responses are sent without the challenge headers the schemes would otherwise
     * add.
     */
    @Inject
    private boolean mSendAuthenticateHeadersInResponse = true;

    private Realm mRealm;
    /**
     * Created once in init and shared by every request and every scheme built on this filter.
     */
    private NonceGenerator mNonceGenerator;
    private IOEventListener mEventListener;

    /**
     * Accepts an event only when its type code and its object's type code, plus the related
     * object's type code for the two relation types, match one of five fixed literal combinations;
     * everything else leaves the cache untouched.
     */
    private static final IOEventFilter mEventFilter = new IOEventFilter() {
        public boolean acceptEvent(final IOEvent pEvent) throws Exception {
            return (pEvent.getType() == 2 && pEvent
                .getObjectKey().getObjectType() == 9)
                || (pEvent.getType() == 1 && pEvent
                    .getObjectKey().getObjectType() == 16) ||
                    (pEvent.getType() == 2 &&
                        pEvent.getObjectKey().getObjectType() ==
                        16) ||
                    (pEvent.getType() == 101
                        && pEvent.getObjectKey().getObjectType() ==
                        16 &&
                        pEvent.getRelationObjectKey().getObjectType() ==
                            16) ||
                    (pEvent.getType() == 102
                        && pEvent.getObjectKey().getObjectType() ==
                            16 &&
                                pEvent.getRelationObjectKey()
                                    .getObjectType() ==
                            16);
        }
    };

    /**
     * Validation comes before any lookup, so a missing realm id, subsystem, event manager,
     * registry or cache fails startup rather than the first request.
     */
    public void init(final FilterConfig pConfig) throws ServletException {
        super.init(pConfig);
        // Validate the configuration properties
        Validate.isTrue(StringUtils.isNotBlank(mRealmId), "RealmId not set");
        Validate.isTrue(StringUtils.isNotBlank(mSubSystem),
            "SubSystem not set");
        Validate.notNull(mEventManager, "EventManager not set");
        Validate.notNull(mRealmRegistry, "RealmRegistry not set");
        Validate.notNull(this.loggedIn, "LoggedIn not set");

        mRealm = mRealmRegistry.getRealm(mRealmId);
        mNonceGenerator = new NonceGenerator();
        // Flushes the whole cache rather than single entries, so every user logs in again through
        // JAAS on their next request.
        mEventListener = new IOEventListener() {
            public void handleEvent(final IOEvent pEvent) throws Exception {
                // simply flush the cache on any accepted event
                loggedIn.flushCache();
            }
        };
        // Registered last, once the cache it flushes has been checked as non-null.
        mEventManager.registerListener(mEventListener, mEventFilter);
    }

    /**
     * Unregisters the listener so that, after shutdown, events no longer reach this filter's
     * cache.
     */
    public void destroy() {
        mEventManager.unregisterListener(mEventListener);
    }

    @Override
    protected void doFilterImpl(
        final ServletRequest pServletRequest,
        final ServletResponse pServletResponse,
        final FilterChain chain) throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest) pServletRequest;

        final HttpServletResponse response =
            (HttpServletResponse) pServletResponse;

        // Returns null when no configured scheme fits the request, for example when it has no
        // authorization data any scheme recognises.
        final AuthScheme scheme = mAuthSchemeFactory.create(
            request, mNonceGenerator, mRealm, mSubSystem);

        if (scheme == null) {
            if (mSendAuthenticateHeadersInResponse) {
                // Offers one challenge per scheme the factories can build without a request, so
                // the client learns every method it may retry with.
                for (final AuthScheme authScheme : getSchemes(
                        mNonceGenerator,
                        this.mRealm,
                        this.mSubSystem)) {
                    authScheme.addAuthenticateHeader(response);
                }
            }
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            // Runs before the cache lookup because the scheme itself is the cache key; the lookup
            // therefore sees it after it has processed the request's authorization.
            scheme.processAuthorization(request);

            Subject subject = loggedIn.getObject(scheme);

            if (subject == null) {
                subject = login(scheme, request, response);

                // A null result means login has already sent a 401, so the chain must not run.
                if (subject == null) {
                    return;
                }
                // Only successful logins are cached; failures are retried with a fresh JAAS login
                // on every request.
                loggedIn.addObject(scheme, subject);
            }

            final User user = APIUtil.getUser(subject);
            // Lets later filters and servlets read the authenticated user from the request without
            // touching the Subject.
            pServletRequest.setAttribute("com.drasatia.user", user);

            // Tags every log line written while the chain runs with the user name; the finally
            // block pops it so this thread's diagnostic stack stays balanced even when the chain
            // throws.
            NDC.push("(" + user.getUserName() + ")");
            try {
                doAsPrivileged(subject, request, response, chain);
            } finally {
                NDC.pop();
            }
        }
    }

    /**
     * Maps failures from later filters to HTTP errors: NoSuchObjectException to 404,
     * AccessControlException to 403, and any other Throwable to 500 with its message. The specific
     * catches must stay ahead of the Throwable catch, or they could never be reached.
     */
    protected void doAsPrivileged(
        final Subject pSubject,
        final HttpServletRequest httpRequest,
        final HttpServletResponse httpResponse, final FilterChain chain)
    throws IOException {
        try {
            internalDoAsPrivileged(pSubject, httpRequest, httpResponse, chain);
        } catch (final NoSuchObjectException nsoe) {
            logExceptionAsInfo(nsoe);
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, nsoe.getMessage());
        } catch (final AccessControlException ace) {
            logExceptionAsInfo(ace);
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, ace.getMessage());
        } catch (final Throwable t) {
            mLogger.error("An Exception occurred", t);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
        }
    }

    /**
     * Runs the remaining chain inside Subject.doAsPrivileged; the null context means the action
     * runs with only the Subject's principals, not the caller's access control context.
     */
    private void internalDoAsPrivileged(
        final Subject pSubject,
        final HttpServletRequest pRequest,
        final HttpServletResponse pResponse,
        final FilterChain pChain) throws Throwable {
        PrivilegedExceptionAction action =
            new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws IOException, ServletException {
                pChain.doFilter(pRequest, pResponse);
                return null;
            }
        };

        try {
            Subject.doAsPrivileged(pSubject, action, null);
        } catch (final PrivilegedActionException pae) {
            // Unwraps the exception so doAsPrivileged receives the real type, for instance a
            // NoSuchObjectException, and can choose the matching status code.
            throw pae.getCause();
        }
    }

    /**
     * Returns the Subject from a fresh JAAS login, or null once a 401 has been sent; callers must
     * not write to the response after a null.
     */
    private Subject login(
        final AuthScheme pScheme,
        final HttpServletRequest pRequest,
        final HttpServletResponse pResponse) throws IOException {
        final CallbackHandler callbackHandler =
            pScheme.createCallbackHandler(pRequest);

        // A null handler means the scheme found no usable credentials, so the client is challenged
        // instead of running a login.
        if (callbackHandler == null) {
            // the scheme found no usable credentials in the request
            if (mSendAuthenticateHeadersInResponse) {
                pScheme.addAuthenticateHeader(pResponse);
            }
            pResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        // A failure to build the LoginContext is kept and rethrown inside the next try, so it
        // reaches the same catch as a failed login and produces the same 401 with the scheme's
        // error headers.
        LoginContext lc = null;
        LoginException notCreated = null;
        try {
            lc = new LoginContext(StringUtils.isBlank(mLoginContext) ?
                pScheme.getLoginContext(): mLoginContext,
                    callbackHandler);
        } catch (final LoginException le) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Login with user failed.", le);
            }
            notCreated = le;
        }
        try {
            if (lc == null) {
                throw notCreated;
            }
            lc.login();
            // Sent only here, so a heartbeat goes out on a fresh login and not on a cache hit.
            if (this.mSubSystem != null) {
                sendHeartbeat(APIUtil.getUser(lc.getSubject()));
            }
            return lc.getSubject();

        } catch (final Exception e) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Login failed", e);
            }
            // The exception is handed to the scheme so its challenge can reflect why login failed.
            if (mSendAuthenticateHeadersInResponse) {
                pScheme.addAuthenticateHeader(pResponse, e);
            }
            pResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return null;
    }

    /**
     * Expected failures are logged at info with their message only; the stack trace and its cause
     * appear only at debug level.
     */
    private void logExceptionAsInfo(final Throwable nestedException) {
        mLogger.info("Exception occured: " + nestedException);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Exception detail: ", nestedException);
            if (nestedException.getCause() != null) {
                mLogger.debug("Caused by: ", nestedException.getCause());
            }
        }
    }

    /*
     * Sends a login session heartbeat on the component bus
     */
    protected void sendHeartbeat(final User pCurrentUser) {
        final Properties props = new Properties();
        props.put("user", pCurrentUser.getName());
        props.put("subsystem", this.mSubSystem);
        // The payload is published under the user's owning publication id, with the user name and
        // subsystem as properties.
        Payload payload = new Payload("com.drasatia.login.session.heartbeat",
            pCurrentUser.getOwnerPublicationId(), props);
        ComponentBus.getInstance().distributePayload(payload);
    }

    /**
     * Builds each sub-factory's scheme with a null request so the challenge list does not depend
     * on what this request sent; factories that return null add nothing.
     */
    private List<AuthScheme> getSchemes(
        final NonceGenerator pNonceGenerator,
        final Realm pRealm,
        final String pSubSystem) {
        final List<AuthScheme> schemes = new LinkedList<AuthScheme>();
        for (final AuthSchemeFactory factory : mAuthSchemeFactory
            .getAuthTypeFactories()) {
            final AuthScheme scheme = factory.create(null, pNonceGenerator,
                pRealm, pSubSystem);
            if (scheme != null) {
                schemes.add(scheme);
            }
        }
        return schemes;
    }
}
