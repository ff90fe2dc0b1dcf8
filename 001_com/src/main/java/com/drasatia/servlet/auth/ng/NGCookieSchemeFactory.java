/*
 * Builds a cookie-based authentication scheme that reads a username and a token from two cookies
 * whose names are injected. extractCookies narrows the request's cookies to those two names, and
 * create wraps that map in a BasicScheme whose processAuthorization takes the credentials from the
 * map instead of from a header. The request-only create returns null, so this factory yields a
 * scheme only through the cookie path.
 */
package com.drasatia.servlet.auth.ng;

import com.drasatia.auth.Realm;
import com.drasatia.nursery.Inject;
import com.drasatia.servlet.auth.AuthScheme;
import com.drasatia.servlet.auth.CookieSchemeFactory;
import com.drasatia.servlet.auth.basic.BasicScheme;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class NGCookieSchemeFactory extends CookieSchemeFactory {

    /**
     * Passed as the first BasicScheme constructor argument for every scheme this factory creates.
     */
    private static final String NG_LOGIN_CONTEXT = "ece-ng";

    @Inject
    private String mUsernameCookie;

    @Inject
    private String mTokenCookie;

    public NGCookieSchemeFactory() {
    }

    @Override
    public Map<String, Cookie> extractCookies(Cookie[] pCookies) {
        // Cookies with any other name are dropped; if two cookies share one of the names, the
        // later one in the array replaces the earlier one in the map.
        final Map<String, Cookie> cookies = new HashMap<String, Cookie>();
        for (final Cookie cookie : pCookies) {
            if (mUsernameCookie.equals(cookie.getName()) ||
                    mTokenCookie.equals(cookie.getName())) {
                cookies.put(cookie.getName(), cookie);
            }
        }

        return cookies;
    }

    @Override
    public AuthScheme create(final Map<String, Cookie> pCookies, final HttpServletRequest pRequest,
                             final NonceGenerator pNonceGenerator, final Realm pRealm,
                             final String pSubSystem) {
        return new BasicScheme(NG_LOGIN_CONTEXT, pRealm, pSubSystem) {
            @Override
            public void processAuthorization(HttpServletRequest pRequest) throws IOException {
                // The username comes from the mUsernameCookie cookie and the password from the
                // mTokenCookie cookie, both looked up in the map that extractCookies built.
                setUsername(pCookies.get(mUsernameCookie).getValue());
                setPassword(pCookies.get(mTokenCookie).getValue());
            }
        };
    }

    @Override
    public AuthScheme create(HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
                             Realm pRealm, String pSubSystem) {
        return null;
    }

}
