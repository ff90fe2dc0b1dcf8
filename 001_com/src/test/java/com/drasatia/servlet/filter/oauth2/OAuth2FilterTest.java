/*
 * Tests the OAuth2 filters that a bus builds from the `oauth2-test/` resource layer, against an
 * in-process HTTP server whose `/token` handler answers with whatever status and body the static
 * fields hold. `startProvider` runs once: it starts the server on a free port and sets its token
 * URL as a system property, and only then creates the bus. Each test that reaches the token
 * endpoint first sets `sStatus` and `sBody` itself, because these fields are shared by all tests.
 * The `request` and `filter` helpers build a mock request, look up and initialise the named
 * filter, run it once and return the mock response.
 */
package com.drasatia.servlet.filter.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import neo.nursery.Bus;
import neo.nursery.BusFactory;
import neo.nursery.PropertyFileConfigurator;
import neo.nursery.ResourceDepot;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The OAuth2 filters' rules, against a provider on this machine whose token answer each test sets.
 */
public class OAuth2FilterTest {

    /**
     * Bound to port 0, so the system picks a free port, which is read back through `getAddress`
     * when the token URL is built.
     */
    private static HttpServer sProvider;

    /**
     * Status code the `/token` handler sends back; a test must set it before any call reaches the
     * provider.
     */
    private static int sStatus;

    /**
     * Body the `/token` handler sends back; it is null until a test assigns it, so it must be set
     * before any request reaches `/token`.
     */
    private static String sBody;

    /**
     * Built once for the class; filters are fetched from it by path, such as `/Authorization` or
     * `/Refresh`.
     */
    private static Bus sBus;

    @BeforeClass
    public static void startProvider() throws Exception {
        sProvider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sProvider.createContext("/token", pExchange -> {
            byte[] body = sBody.getBytes(StandardCharsets.UTF_8);
            // Every token answer carries this header, so the `/Token` case can check that the
            // provider's challenge reaches the client unchanged.
            pExchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"provider\"");
            // The exact body length is given so the response is sent with a fixed length and not
            // chunked.
            pExchange.sendResponseHeaders(sStatus, body.length);
            pExchange.getResponseBody().write(body);
            pExchange.close();
        });
        sProvider.start();
        // The property is set before the bus is created on the next lines.
        System.setProperty("oauth2.test.tokenUrl", "http://localhost:" + sProvider.getAddress().getPort() + "/token");
        ClassLoader loader = OAuth2FilterTest.class.getClassLoader();
        sBus = BusFactory.createBus(new PropertyFileConfigurator(new ResourceDepot(loader, "oauth2-test/")), null, loader, "oauth2-test");
    }

    @AfterClass
    public static void stopProvider() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        sProvider.stop(0);
    }

    private static MockHttpServletResponse filter(String pFilter, MockHttpServletRequest pRequest, MockFilterChain pChain)
            throws Exception {
        // Each call looks the filter up again and calls `init` with an empty config before
        // `doFilter`.
        Filter filter = (Filter) sBus.lookup(pFilter);
        filter.init(new MockFilterConfig());
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(pRequest, response, pChain);
        return response;
    }

    /**
     * Parameters come as alternating name and value, so `request("GET", "code", "c", "state",
     * "s1")` adds `code=c` and `state=s1`; an odd count throws `ArrayIndexOutOfBoundsException` at
     * the last name.
     */
    private static MockHttpServletRequest request(String pMethod, String... pParameters) {
        MockHttpServletRequest request = new MockHttpServletRequest(pMethod, "/oauth2");
        for (int i = 0; i < pParameters.length; i += 2) {
            request.addParameter(pParameters[i], pParameters[i + 1]);
        }
        return request;
    }

    @Test
    public void redirectUrisResolveAgainstTheRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName("example.com");
        request.setContextPath("/ctx");
        OAuth2Filter filter = new OAuth2AuthorizationFilter();
        // The mock request defaults to http on port 80, so the expected URL has no port. Port 8080
        // is written out, and https on 443 is left out again. An absolute URI comes back
        // unchanged.
        assertEquals("http://example.com/ctx/cb", filter.resolve(request, URI.create("/cb")));
        request.setServerPort(8080);
        assertEquals("http://example.com:8080/ctx/cb", filter.resolve(request, URI.create("/cb")));
        request.setScheme("https");
        request.setServerPort(443);
        assertEquals("https://example.com/ctx/cb", filter.resolve(request, URI.create("/cb")));
        assertEquals("http://other.com/cb", filter.resolve(request, URI.create("http://other.com/cb")));
    }

    @Test
    public void onlyAGetForAKnownApplicationTypeIsRedirected() throws Exception {
        MockHttpServletResponse redirect = filter("/Authorization", request("GET", "redirect_uri", "http://x/cb?a=1"), null);
        // The request's `redirect_uri` is percent-encoded in full and the scope `s t` appears as
        // `s+t`. The state is whatever value the filter put in the `test_state` cookie. Client id,
        // scope and login hint are not taken from the request.
        assertEquals("http://provider.invalid/authorize?client_id=id&response_type=code&scope=s+t&redirect_uri=http%3A%2F%2Fx%2Fcb%3Fa%3D1"
                + "&state=" + redirect.getCookie("test_state").getValue() + "&login_hint=a%26b", redirect.getRedirectedUrl());
        // A POST is refused with 400, and so is an authorization filter whose application type the
        // configuration doesn't know.
        assertEquals(400, filter("/Authorization", request("POST"), null).getStatus());
        assertEquals(400, filter("/UnknownType", request("GET"), null).getStatus());
    }

    @Test
    public void theCallbackWantsACodeAndPassesOnTheProvidersRefusal() throws Exception {
        // A callback without a `code` parameter is answered with 400.
        assertEquals(400, filter("/Callback", request("GET"), null).getStatus());
        sStatus = 401;
        sBody = "{\"error\":\"invalid_client\"}";
        MockHttpServletRequest callback = request("GET", "code", "c", "state", "s1");
        // A `state` parameter with no matching `test_state` cookie gives 400. Once the cookie
        // holds the same `s1`, the provider's 401 is passed through.
        assertEquals(400, filter("/Callback", callback, null).getStatus());
        callback.setCookies(new Cookie("test_state", "s1"));
        assertEquals(401, filter("/Callback", callback, null).getStatus());
        // The token filter passes on both the provider's 401 status and its `WWW-Authenticate`
        // header.
        MockHttpServletResponse token = filter("/Token", request("POST", "code", "c", "redirect_uri", "http://x/cb"), null);
        assertEquals(401, token.getStatus());
        assertEquals("Basic realm=\"provider\"", token.getHeader("WWW-Authenticate"));
    }

    /** The cookies the rest of the chain sees. */
    private static Cookie[] refresh(Cookie... pCookies) throws Exception {
        MockHttpServletRequest request = request("GET");
        request.setCookies(pCookies);
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = filter("/Refresh", request, chain);
        // Comparing the two booleans ties them together: the chain gets a different request object
        // exactly when the response sets a new `test_at` cookie.
        assertEquals(chain.getRequest() != request, response.getCookie("test_at") != null);
        // Returns null when the request the chain saw has no cookies.
        return ((HttpServletRequest) chain.getRequest()).getCookies();
    }

    @Test
    public void theRefreshFilterGetsANewAccessTokenOnlyForARefreshTokenAlone() throws Exception {
        sStatus = 200;
        sBody = "{\"access_token\":\"new\",\"token_type\":\"Bearer\",\"expires_in\":100,\"refresh_token\":\"r\"}";
        Cookie refreshToken = new Cookie("test_rt", "r");
        // With no cookies at all, nothing is refreshed and the chain still sees none.
        assertNull(refresh());
        // An access token already present means no refresh: both cookies pass on as they are.
        assertEquals(2, refresh(new Cookie("test_at", "a"), refreshToken).length);
        assertEquals(1, refresh(new Cookie("other", "o")).length);

        // A refresh token alone brings a new access token, appended as the second cookie with the
        // provider's `access_token` value.
        Cookie[] cookies = refresh(refreshToken);
        assertEquals("test_at=new", cookies[1].getName() + "=" + cookies[1].getValue());

        sStatus = 400;
        sBody = "{\"error\":\"invalid_grant\"}";
        // When the provider refuses the grant with 400, only the refresh token cookie goes on and
        // no `test_at` is set.
        assertEquals(1, refresh(refreshToken).length);
    }
}
