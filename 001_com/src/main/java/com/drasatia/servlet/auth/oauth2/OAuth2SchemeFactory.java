/*
 * Creates header-based OAuth2 bearer schemes for requests whose auth type equals the bearer scheme
 * name. A scheme is built only while the injected provider configuration exists and its service is
 * running; otherwise create returns null. The cookie-based create always returns null, so this
 * factory builds nothing from cookies.
 */
package com.drasatia.servlet.auth.oauth2;

import com.drasatia.auth.Realm;
import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.nursery.Inject;
import com.drasatia.servlet.auth.AuthScheme;
import com.drasatia.servlet.auth.AuthSchemeFactory;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class OAuth2SchemeFactory extends AuthSchemeFactory {

    @Inject
    private OAuth2ProviderConfiguration mOAuth2ProviderConfiguration;

    public OAuth2SchemeFactory() {
    }

    @Override
    public AuthScheme create(HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
                             Realm pRealm, String pSubSystem) {
        return isOAuthSupported() ? new OAuth2Scheme(pRealm, pSubSystem,
                mOAuth2ProviderConfiguration.getName()) : null;
    }

    @Override
    public boolean supportsAuthType(String pAuthTye) {
        // Exact, case-sensitive comparison; because equals is called on the constant, a null type
        // returns false.
        return AuthScheme.BEARER.equals(pAuthTye);
    }

    private boolean isOAuthSupported() {
        return mOAuth2ProviderConfiguration != null && mOAuth2ProviderConfiguration.isServiceRunning();
    }

    @Override
    public AuthScheme create(Map<String, Cookie> pCookies, HttpServletRequest pRequest,
                             NonceGenerator pNonceGenerator, Realm pRealm, String pSubSystem) {
        return null;
    }
}
