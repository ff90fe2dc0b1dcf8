/*
 * Represents a bearer-token authentication scheme tied to one provider. processAuthorization pulls
 * the access token out of the request's Authorization header, createCallbackHandler hands that
 * token on as an OAuthTokenCallbackHandler, and addAuthenticateHeader writes a Bearer challenge
 * naming the subsystem and provider. The token is per-instance state set by processAuthorization,
 * so that call must come before createCallbackHandler, which otherwise returns null. equals and
 * hashCode compare the token, realm and provider together.
 */
package com.drasatia.servlet.auth.oauth;

import com.drasatia.auth.Realm;
import com.drasatia.auth.jaas.oauth.OAuthTokenCallbackHandler;
import com.drasatia.auth.jaas.oauth.Unauthorized;
import com.drasatia.servlet.auth.AuthScheme;

import java.io.IOException;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class OAuthScheme extends AuthScheme {

    /**
     * Stays null until a header containing the scheme name is seen; while null, no callback
     * handler is created.
     */
    private String mAccessToken = null;
    private final String mProvider;

    public OAuthScheme(Realm pRealm, String pSubSystem, final String pProvider) {
        super("ece-oauth", pRealm, pSubSystem);
        mProvider = pProvider;
    }

    @Override
    public String getSchemeName() {
        return BEARER;
    }

    @Override
    public String getResponseHeaderValue() {
        // For subsystem "api" and provider "p" this gives: Bearer realm="api", provider="p".
        return "Bearer realm=\"" + getSubSystem() + "\", provider=\"" + mProvider + "\"";
    }

    @Override
    public int hashCode() {
        // A null token is concatenated as the text "null", so two instances with null tokens hash
        // alike, matching equals, which treats two null tokens as equal.
        return (mAccessToken + getRealm() + mProvider).hashCode();
    }

    @Override
    public boolean equals(Object pObject) {
        if (!(pObject instanceof OAuthScheme)) {
            return false;
        }

        final OAuthScheme other = (OAuthScheme) pObject;
        return StringUtils.equals(mAccessToken, other.mAccessToken) &&
                getRealm().equals(other.getRealm()) &&
                mProvider.equals(other.mProvider);
    }

    @Override
    public void processAuthorization(HttpServletRequest pRequest) throws IOException {
        final String authorizationHeader = pRequest.getHeader("Authorization");
        if (authorizationHeader == null) {
            return;
        }

        // indexOf finds the scheme name anywhere in the header, not only at its start; when it is
        // absent, the token keeps whatever value it had before.
        final int schemePos = authorizationHeader.indexOf(getSchemeName());
        if (schemePos < 0) {
            return;
        }

        // What follows the scheme name: "Bearer abc" gives "abc", "Bearer" alone gives "".
        mAccessToken = authorizationHeader.substring(schemePos + getSchemeName().length()).trim();
    }

    @Override
    public CallbackHandler createCallbackHandler(final HttpServletRequest pRequest) {
        return mAccessToken == null ? null : new OAuthTokenCallbackHandler(mAccessToken);
    }

    @Override
    public void addAuthenticateHeader(HttpServletResponse pResponse,
                                      final Exception pException) throws IOException {

        // Only the oauth package's Unauthorized adds error attributes; any other exception falls
        // back to the base class's header.
        if (pException instanceof Unauthorized) {
            final Unauthorized unauthorized = (Unauthorized) pException;
            final StringBuilder builder = new StringBuilder(getResponseHeaderValue());

            // Continuing the example above with error "invalid_token": Bearer realm="api",
            // provider="p", error="invalid_token"; error_description follows only when a
            // description is present.
            builder.append(String.format(", error=\"%s\"", unauthorized.getError()));

            if (unauthorized.getDescription() != null) {
                builder.append(String.format(", error_description=\"%s\"",
                        unauthorized.getDescription()));
            }

            pResponse.addHeader(getResponseHeaderName(), builder.toString());
        } else {
            super.addAuthenticateHeader(pResponse, pException);
        }

    }
}
