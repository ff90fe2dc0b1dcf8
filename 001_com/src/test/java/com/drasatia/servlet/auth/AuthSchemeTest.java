/*
 * Tests how a CompositeAuthSchemeFactory, built on a bus from the classpath folder auth-test/,
 * chooses a scheme from the Authorization header or from the cookies. It also covers the domain
 * rules CookieSchemeFactory applies when extracting cookies, how OAuth2Scheme reads a bearer
 * token, how NonceGenerator expires nonces and rejects forged ones, and how BasicScheme decodes
 * credentials. bus() is public and static so that AuthenticationFilterTest can build the same bus.
 */
package com.drasatia.servlet.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.basic.BasicScheme;
import com.drasatia.servlet.auth.digest.DigestScheme;
import com.drasatia.servlet.auth.digest.NonceGenerator;
import com.drasatia.servlet.auth.oauth2.OAuth2Scheme;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import neo.nursery.Bus;
import neo.nursery.BusFactory;
import neo.nursery.PropertyFileConfigurator;
import neo.nursery.ResourceDepot;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * How a scheme is chosen and how its credentials are read.
 */
public class AuthSchemeTest {

    /** A cookie factory with the base class's cookie rules. */
    public static class Cookies extends CookieSchemeFactory {
        /**
         * The request-only variant yields no scheme, so this factory only answers through its
         * cookie variant.
         */
        @Override
        public AuthScheme create(HttpServletRequest pRequest, NonceGenerator pNonceGenerator, Realm pRealm, String pSubSystem) {
            return null;
        }

        /**
         * The login context "test-cookies" lets the tests tell that this factory was the one
         * chosen.
         */
        @Override
        public AuthScheme create(Map<String, Cookie> pCookies, HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
                Realm pRealm, String pSubSystem) {
            return new BasicScheme("test-cookies", pRealm, pSubSystem);
        }
    }

    /**
     * Each call builds a new bus from the auth-test/ property files, so components are not shared
     * between calls.
     */
    public static Bus bus() {
        ClassLoader loader = AuthSchemeTest.class.getClassLoader();
        return BusFactory.createBus(new PropertyFileConfigurator(new ResourceDepot(loader, "auth-test/")), null, loader, "auth-test");
    }

    private static Cookie cookie(String pName, String pDomain) {
        Cookie cookie = new Cookie(pName, pName + "-value");
        // A null domain is left unset, like the cookies a browser sends.
        if (pDomain != null) {
            cookie.setDomain(pDomain);
        }
        return cookie;
    }

    private static AuthScheme choose(String pAuthorization, Cookie... pCookies) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (pAuthorization != null) {
            request.addHeader("Authorization", pAuthorization);
        }
        // With no cookies passed, the request gets an empty cookie array.
        request.setCookies(pCookies);
        return ((CompositeAuthSchemeFactory) bus().lookup("/Composite")).create(request, new NonceGenerator(), new Realm("Test"), "test");
    }

    @Test
    public void theHeaderTokenOrElseTheCookiesChooseTheScheme() throws Exception {
        // A Basic header alone gives a BasicScheme.
        assertEquals(BasicScheme.class, choose("Basic YTpi").getClass());
        // The header token decides even when the username and token cookies are present.
        assertEquals(DigestScheme.class, choose("Digest nonce=\"n\"", cookie("username", null), cookie("token", null)).getClass());
        // An unrecognized header token gives null without falling back to the cookies.
        assertNull(choose("Negotiate abc", cookie("username", null), cookie("token", null)));
        // Without a header, username and token cookies choose the scheme whose login context is
        // "ece-ng".
        assertEquals("ece-ng", choose(null, cookie("username", null), cookie("token", null)).getLoginContext());
        // Cookies that do not match the ng names fall to the test Cookies factory.
        assertEquals("test-cookies", choose(null, cookie("a", "example.com"), cookie("b", "example.com")).getLoginContext());
        // No header and no cookies choose no scheme.
        assertNull(choose(null));
    }

    @Test
    public void cookieFactoriesTakeAllTheirCookiesFromTheirDomainOrNone() throws Exception {
        Cookies factory = (Cookies) bus().lookup("/Cookies");
        // Two of the three same-domain cookies are taken; one cookie alone, or cookies from mixed
        // domains, yield an empty map.
        assertEquals(2, factory.extractCookies(new Cookie[] {cookie("a", "example.com"), cookie("b", "example.com"), cookie("c", "example.com")}).size());
        assertTrue(factory.extractCookies(new Cookie[] {cookie("a", "example.com")}).isEmpty());
        assertTrue(factory.extractCookies(new Cookie[] {cookie("a", "example.com"), cookie("b", "other.com")}).isEmpty());
        // a browser sends no domain with its cookies
        assertEquals(2, factory.extractCookies(new Cookie[] {cookie("a", null), cookie("b", null)}).size());
    }

    private static OAuth2Scheme bearer(String pAuthorization) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", pAuthorization);
        OAuth2Scheme scheme = new OAuth2Scheme(new Realm("Test"), "test", "p");
        scheme.processAuthorization(request);
        return scheme;
    }

    @Test
    public void theBearerTokenIsWhatFollowsTheSchemeName() throws Exception {
        // A leading space is ignored, and two schemes with the same token compare equal.
        assertEquals(bearer("Bearer abc"), bearer(" Bearer abc"));
        // A bare "Bearer" carries no token, so it differs from "Bearer abc".
        assertFalse(bearer("Bearer").equals(bearer("Bearer abc")));
        // A scheme that never processed a header differs from one holding a token.
        assertFalse(new OAuth2Scheme(new Realm("Test"), "test", "p").equals(bearer("Bearer abc")));
    }

    @Test
    public void noncesExpireAndCannotBeForged() {
        NonceGenerator generator = new NonceGenerator("secret");
        String nonce = generator.generate(60);
        assertTrue(generator.isStillValid(nonce));
        // A negative lifetime gives a nonce that is already expired.
        assertFalse(generator.isStillValid(generator.generate(-2)));
        // A generator with another secret rejects the nonce.
        assertFalse(new NonceGenerator("other").isStillValid(nonce));
        // The nonce decodes to ASCII text of the form "number:rest". Adding 60000 to the leading
        // number without changing the rest must make it invalid, so the rest binds that number.
        String plain = new String(Base64.getDecoder().decode(nonce), StandardCharsets.US_ASCII);
        String later = (Long.parseLong(plain.substring(0, plain.indexOf(':'))) + 60000) + plain.substring(plain.indexOf(':'));
        assertFalse(generator.isStillValid(Base64.getEncoder().encodeToString(later.getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void basicCredentialsAreDecodedInTheRequestCharsetUpToTheFirstColon() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCharacterEncoding("ISO-8859-1");
        // The bytes are ISO-8859-1, matching the request charset; the split happens at the first
        // colon, which leaves "a:b" as the password.
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("j\u00f8rn:a:b".getBytes(StandardCharsets.ISO_8859_1)));
        BasicScheme scheme = new BasicScheme(new Realm("Test"), "test");
        scheme.processAuthorization(request);
        BasicScheme expected = new BasicScheme(new Realm("Test"), "test");
        expected.setUsername("j\u00f8rn");
        expected.setPassword("a:b");
        assertEquals(expected, scheme);

        request = new MockHttpServletRequest();
        // With no request charset set, the same text sent as UTF-8 bytes decodes to the same
        // username and password.
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("j\u00f8rn:a:b".getBytes(StandardCharsets.UTF_8)));
        scheme = new BasicScheme(new Realm("Test"), "test");
        scheme.processAuthorization(request);
        assertEquals(expected, scheme);
    }
}
