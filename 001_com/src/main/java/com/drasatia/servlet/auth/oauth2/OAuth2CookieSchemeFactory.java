/*
 * Creates OAuth2 bearer schemes whose access token comes from a cookie instead of the
 * Authorization header. The cookie name is the injected provider configuration's name plus "_at".
 * extractCookies keeps only that cookie, and only while the configuration is present and its
 * service reports running; otherwise the map is empty. create then builds an OAuth2Scheme that
 * reads the token from that map, while the request-only create returns null.
 */
package com.drasatia.servlet.auth.oauth2;

import com.drasatia.auth.Realm;
import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.nursery.Inject;
import com.drasatia.servlet.auth.AuthScheme;
import com.drasatia.servlet.auth.CookieSchemeFactory;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class OAuth2CookieSchemeFactory extends CookieSchemeFactory {

    @Inject
    private OAuth2ProviderConfiguration mOAuth2ProviderConfiguration;

    public OAuth2CookieSchemeFactory() {
    }

    @Override
    public Map<String, Cookie> extractCookies(Cookie[] pCookies) {
        final Map<String, Cookie> cookies = new HashMap<String, Cookie>();
        // For provider "acme", only a cookie named "acme_at" is kept, and only when the service is
        // running; with no configuration injected, nothing is kept.
        if (isOAuthSupported()) {
            for (final Cookie cookie : pCookies) {
                if ((mOAuth2ProviderConfiguration.getName() + "_at").
                        equals(cookie.getName())) {
                    cookies.put(cookie.getName(), cookie);
                }
            }
        }

        return cookies;
    }

    @Override
    public AuthScheme create(final Map<String, Cookie> pCookies, final HttpServletRequest pRequest,
                             final NonceGenerator pNonceGenerator, final Realm pRealm,
                             final String pSubSystem) {
        return new OAuth2Scheme(pRealm, pSubSystem, mOAuth2ProviderConfiguration.getName()) {

            @Override
            public void processAuthorization(HttpServletRequest pRequest) throws IOException {
                // Replaces header parsing: the token is set to the value of the "<provider>_at"
                // cookie from the map extractCookies built, so no Authorization header is read.
                setAccessToken(pCookies.get(mOAuth2ProviderConfiguration.getName() +
                        "_at").getValue());
            }
        };
    }

    /**
     * Both the injected configuration and its running service are required; create in this class
     * does not repeat this check.
     */
    private boolean isOAuthSupported() {
        return mOAuth2ProviderConfiguration != null && mOAuth2ProviderConfiguration.isServiceRunning();
    }

    @Override
    public AuthScheme create(HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
                             Realm pRealm, String pSubSystem) {
        return null;
    }


}
