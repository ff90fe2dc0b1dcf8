/*
 * Tests AuthenticationFilter and RateLimiterFilter as built on the AuthSchemeTest bus. event()
 * makes an IOEvent from a type and the first values of its two hash keys. The first test puts a
 * subject in the filter's loggedIn cache, distributes each event through the bus's /Events
 * manager, and checks whether the entry survived. failInChain runs doAsPrivileged over a servlet
 * that throws, and login sends one Authorization header and checks that the chain is never
 * reached.
 */
package com.drasatia.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.AuthScheme;
import com.drasatia.servlet.auth.AuthSchemeTest;
import com.drasatia.servlet.auth.basic.BasicScheme;

import java.security.AccessControlException;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import neo.nursery.Bus;
import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.NoSuchObjectException;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rules around a login: the cache the engine's events flush, failures in the chain, and the
 * rate limiter's need for a user.
 */
public class AuthenticationFilterTest {

    /**
     * Only the event type and the first argument of each IOHashKey vary; the other key values are
     * fixed.
     */
    private static IOEvent event(final int pType, final int pObjectType, final int pRelationType) {
        return new IOEvent() {
            public int getType() {
                return pType;
            }

            public IOHashKey getObjectKey() {
                return new IOHashKey(pObjectType, 1, 1);
            }

            public IOHashKey getRelationObjectKey() {
                return new IOHashKey(pRelationType, 2, 1);
            }
        };
    }

    @Test
    public void acceptedEngineEventsFlushTheLoggedInCache() throws Exception {
        Bus bus = AuthSchemeTest.bus();
        AuthenticationFilter filter = (AuthenticationFilter) bus.lookup("/AuthenticationFilter");
        filter.init(new MockFilterConfig());
        AuthScheme scheme = new BasicScheme(new Realm("Test"), "test");
        Subject subject = new Subject();
        // Each row is event type, object key value and relation key value. {1, 9, 0} is ignored
        // while {2, 9, 0} flushes, so the type alone can decide.
        int[][] accepted = {{2, 9, 0}, {1, 16, 0}, {2, 16, 0}, {101, 16, 16}, {102, 16, 16}};
        int[][] ignored = {{1, 9, 0}, {3, 16, 0}, {101, 16, 9}, {102, 9, 16}};
        // The subject is added again before every event, so each event is judged on its own.
        for (int[] type : ignored) {
            filter.loggedIn.addObject(scheme, subject);
            ((EventManager) bus.lookup("/Events")).distributeEvent(event(type[0], type[1], type[2]));
            assertSame(type[0] + "/" + type[1], subject, filter.loggedIn.getObject(scheme));
        }
        for (int[] type : accepted) {
            filter.loggedIn.addObject(scheme, subject);
            ((EventManager) bus.lookup("/Events")).distributeEvent(event(type[0], type[1], type[2]));
            assertNull(type[0] + "/" + type[1], filter.loggedIn.getObject(scheme));
        }
    }

    private static int failInChain(final RuntimeException pFailure) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A filter that was never initialized suffices here, because only the mapping of the
        // chain's failure to a status is tested.
        new AuthenticationFilter().doAsPrivileged(new Subject(), new MockHttpServletRequest(), response,
                new MockFilterChain(new HttpServlet() {
                    @Override
                    public void service(ServletRequest pRequest, ServletResponse pResponse) {
                        throw pFailure;
                    }
                }));
        return response.getStatus();
    }

    @Test
    public void failuresInTheChainBecomeStatusCodes() throws Exception {
        // A missing object maps to 404, denied access to 403, and any other runtime failure to
        // 500.
        assertEquals(404, failInChain(new NoSuchObjectException("gone")));
        assertEquals(403, failInChain(new AccessControlException("denied")));
        assertEquals(500, failInChain(new IllegalStateException("broken")));
    }

    private static MockHttpServletResponse login(String pAuthorization) throws Exception {
        AuthenticationFilter filter = (AuthenticationFilter) AuthSchemeTest.bus().lookup("/AuthenticationFilter");
        filter.init(new MockFilterConfig());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", pAuthorization);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // A null request in the chain shows the filter refused the login without calling the
        // chain.
        assertNull(chain.getRequest());
        return response;
    }

    @Test
    public void aLoginThatCannotRunIsRefused() throws Exception {
        // no JAAS configuration here, so the login context can't be made
        MockHttpServletResponse refused = login("Basic YWxpY2U6c2VjcmV0");
        // The refusal carries a Basic challenge for realm "Test".
        assertEquals(401, refused.getStatus());
        assertEquals("Basic realm=\"Test\"", refused.getHeader("WWW-Authenticate"));
        // no credentials: a Digest header without a response, a bare scheme name
        assertEquals(401, login("Digest username=\"alice\"").getStatus());
        assertEquals(401, login("Basic").getStatus());
    }

    @Test
    public void theRateLimiterWantsAUser() throws Exception {
        // A request with no user is refused with 406 and never reaches the chain.
        RateLimiterFilter filter = (RateLimiterFilter) AuthSchemeTest.bus().lookup("/RateLimiterFilter");
        filter.init(new MockFilterConfig());
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(), response, chain);
        assertEquals(406, response.getStatus());
        assertNull(chain.getRequest());
    }
}
