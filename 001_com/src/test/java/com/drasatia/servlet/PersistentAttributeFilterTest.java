/*
 * Drives PersistentAttributeFilter with Spring mocks. get() sends a request to /shop/page through
 * the filter to a page that adds each given name to the session's list and sets the attribute. The
 * cookie carrying the listed attributes appears on the request after the page sets them, and is
 * sent again only when the values have changed. Sending that cookie with a fresh session restores
 * only the attributes named in the "attributes" init parameter. The second test sets every init
 * parameter and checks how each one shapes the cookie and when the session is filled.
 */
package com.drasatia.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The session attributes a page lists go into the filter's cookie on the next request, and come
 * back from it into a new session.
 */
public class PersistentAttributeFilterTest {

    /**
     * JUnit makes a new test instance per test, so each test initializes its own filter with its
     * own config.
     */
    private final PersistentAttributeFilter mFilter = new PersistentAttributeFilter();

    private final MockFilterConfig mConfig = new MockFilterConfig();

    /**
     * This must equal the filter's sessionAttributeName, because the page adds names to the list
     * stored under it; the second test changes both.
     */
    private String mListName = "settings";

    /**
     * A request through the filter to a page that, when pAttributes is given, lists and sets them.
     *
     * @return the cookie the response got, or null.
     */
    private Cookie get(HttpSession pSession, Cookie pCookie, final Object... pAttributes)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/shop/page");
        request.setContextPath("/shop");
        request.setSession(pSession);
        if (pCookie != null) {
            request.setCookies(pCookie);
        }
        final Cookie[] added = new Cookie[1];
        // The override records the last cookie added, so get() returns null when the filter adds
        // none.
        MockHttpServletResponse response = new MockHttpServletResponse() {
            // the mock's own needs spring-web
            public void addCookie(Cookie pCookie) {
                added[0] = pCookie;
            }
        };
        // The page casts the session attribute under mListName to a List, so it relies on the
        // filter having put that list in the session before the chain runs.
        mFilter.doFilter(request, response, new MockFilterChain(new javax.servlet.http.HttpServlet() {
            protected void service(HttpServletRequest pRequest, javax.servlet.http.HttpServletResponse pResponse) {
                HttpSession session = pRequest.getSession();
                // pAttributes alternates name and value, so {"colour", "blue"} adds "colour" to
                // the list and sets colour to "blue".
                for (int i = 0; i < pAttributes.length; i += 2) {
                    ((List<Object>) session.getAttribute(mListName)).add(pAttributes[i]);
                    session.setAttribute((String) pAttributes[i], pAttributes[i + 1]);
                }
            }
        }));
        return added[0];
    }

    @Test
    public void listedAttributesGoIntoTheCookieAndBackIntoANewSession() throws Exception {
        mConfig.addInitParameter("attributes", "colour, email, tags, section, key");
        mFilter.init(mConfig);
        MockHttpSession session = new MockHttpSession();
        IOObject section = IOAPI.getAPI().getObjectLoader().getSection(2);
        // No cookie comes back yet, because the attributes are set by the page during this very
        // request.
        assertNull(get(session, null, "colour", "blue", "email", "kari@example.no", "tags", new String[] {"a", "b"}, "section", section,
                "key", new IOHashKey(5, 7, 1), "admin", "yes"));

        // The next request writes a cookie holding every listed attribute, including "admin",
        // which is not in the "attributes" parameter.
        Cookie cookie = get(session, null);
        // The value is URL-encoded. Once decoded it holds "@@name:type:value" entries: S for
        // strings, A for arrays with a trailing comma, O for IO objects and H for hash keys.
        String value = URLDecoder.decode(cookie.getValue(), "UTF-8");
        assertTrue(value, value.contains("@@colour:S:blue") && value.contains("@@tags:A:[a,b,]")
                && value.contains("@@section:O:2:2:1") && value.contains("@@key:H:5:7:1") && value.contains("@@admin:S:yes"));
        // By default the cookie path is the context path and its maximum age is one day: 60 * 60 *
        // 24 = 86400 seconds.
        assertEquals("/shop", cookie.getPath());
        assertEquals(60 * 60 * 24, cookie.getMaxAge());
        // unchanged: no new cookie
        assertNull(get(session, cookie));

        // A new session with the old cookie stands for a returning browser whose session has
        // expired.
        MockHttpSession newSession = new MockHttpSession();
        get(newSession, cookie);
        assertEquals("blue", newSession.getAttribute("colour"));
        assertEquals("kari@example.no", newSession.getAttribute("email"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) newSession.getAttribute("tags"));
        assertEquals(section, newSession.getAttribute("section"));
        assertEquals(new IOHashKey(5, 7, 1), newSession.getAttribute("key"));
        // only the attributes the filter is configured to restore come back
        assertNull(newSession.getAttribute("admin"));
        // The list itself is restored too, so later pages can keep adding names to it.
        assertTrue(((List<?>) newSession.getAttribute("settings")).contains("colour"));
    }

    @Test
    public void theInitParametersAreHonoured() throws Exception {
        // Set before init, so the page fills the same list name the filter is configured with.
        mListName = "kept";
        mConfig.addInitParameter("sessionAttributeName", mListName);
        mConfig.addInitParameter("cookie.name", "prefs");
        mConfig.addInitParameter("cookie.age", "60");
        mConfig.addInitParameter("cookie.secure", "true");
        mConfig.addInitParameter("cookie.comment", "kept settings");
        mConfig.addInitParameter("cookie.path", "/");
        mConfig.addInitParameter("cookie.domain", "example.com");
        mConfig.addInitParameter("createSession", "false");
        mConfig.addInitParameter("attributes", "colour");
        mFilter.init(mConfig);
        MockHttpSession session = new MockHttpSession();
        get(session, null, "colour", "blue");
        Cookie cookie = get(session, null);
        // an updated cookie replaces the one the browser holds: the same domain and secure flag
        session.setAttribute("colour", "red");
        // A browser returns only the name and value, so the updated cookie must take its domain
        // and secure flag from the config, not from the cookie sent.
        Cookie sent = new Cookie("prefs", cookie.getValue());
        Cookie updated = get(session, sent);
        assertEquals("example.com", updated.getDomain());
        assertTrue(updated.getSecure());
        // Back to "blue", so the cookie returned here is checked for every configured property.
        session.setAttribute("colour", "blue");
        cookie = get(session, cookie);
        assertEquals("prefs", cookie.getName());
        assertEquals(60, cookie.getMaxAge());
        assertTrue(cookie.getSecure());
        assertEquals("kept settings", cookie.getComment());
        assertEquals("/", cookie.getPath());
        assertEquals("example.com", cookie.getDomain());

        // without createSession the filter fills the session the page made, after the page
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(cookie);
        // A chain with no servlet makes no session, and with createSession false the filter does
        // not make one either.
        mFilter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        assertNull(request.getSession(false));
        // This time the page creates the session, and the filter fills it from the cookie after
        // the chain returns.
        mFilter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain(new javax.servlet.http.HttpServlet() {
            protected void service(HttpServletRequest pRequest, javax.servlet.http.HttpServletResponse pResponse) {
                pRequest.getSession();
            }
        }));
        assertEquals("blue", request.getSession().getAttribute("colour"));
    }
}
