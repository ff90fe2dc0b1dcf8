/*
 * Represents an OAuth2 bearer-token scheme for one provider. The access token is per-instance
 * state filled either by processAuthorization, from the Authorization header, or by a subclass
 * through setAccessToken. createCallbackHandler then wraps that token in an
 * OAuth2TokenCallbackHandler and returns null if no token was found. addAuthenticateHeader writes
 * a Bearer challenge naming the subsystem and provider, with error details for the oauth2
 * Unauthorized type. equals and hashCode compare the token, realm and provider together.
 */
package com.drasatia.servlet.auth.oauth2;

import com.drasatia.auth.Realm;
import com.drasatia.auth.jaas.oauth2.OAuth2TokenCallbackHandler;
import com.drasatia.auth.jaas.oauth2.Unauthorized;
import com.drasatia.servlet.auth.AuthScheme;

import java.io.IOException;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class OAuth2Scheme extends AuthScheme {

    /**
     * Null until a header containing the scheme name is parsed or setAccessToken is called; while
     * null, no callback handler is created.
     */
    private String mAccessToken = null;
    private final String mProvider;

    public OAuth2Scheme(Realm pRealm, String pSubSystem, final String pProvider) {
        super("ece-oauth2", pRealm, pSubSystem);
        mProvider = pProvider;
    }

    @Override
    public String getSchemeName() {
        return BEARER;
    }

    @Override
    public String getResponseHeaderValue() {
        // For subsystem "api" and provider "acme" this gives: Bearer realm="api", provider="acme".
        return "Bearer realm=\"" + getSubSystem() + "\", provider=\"" + mProvider + "\"";
    }

    @Override
    public int hashCode() {
        // A null token becomes the text "null" in the concatenation, so instances with null tokens
        // hash alike, in line with equals treating two null tokens as equal.
        return (mAccessToken + getRealm() + mProvider).hashCode();
    }

    @Override
    public boolean equals(Object pObject) {
        if (!(pObject instanceof OAuth2Scheme)) {
            return false;
        }

        final OAuth2Scheme other = (OAuth2Scheme) pObject;
        return StringUtils.equals(mAccessToken, other.mAccessToken) &&
                getRealm().equals(other.getRealm()) &&
                mProvider.equals(other.mProvider);
    }

    /**
     * Lets subclasses supply the token from somewhere other than the header, as the cookie
     * factory's anonymous subclass does from the "<provider>_at" cookie.
     */
    protected void setAccessToken(final String pAccessToken) {
        mAccessToken = pAccessToken;
    }

    @Override
    public void processAuthorization(HttpServletRequest pRequest) throws IOException {
        final String authorizationHeader = pRequest.getHeader("Authorization");
        if (authorizationHeader == null) {
            return;
        }

        // The scheme name may appear anywhere in the header, not just at its start; if it is
        // missing, the token keeps its previous value.
        final int schemePos = authorizationHeader.indexOf(getSchemeName());
        if (schemePos < 0) {
            return;
        }

        // What follows the scheme name: "Bearer abc" gives "abc", "Bearer" alone gives "".
        mAccessToken = authorizationHeader.substring(schemePos + getSchemeName().length()).trim();
    }

    @Override
    public CallbackHandler createCallbackHandler(final HttpServletRequest pRequest) {
        return mAccessToken == null ? null : new OAuth2TokenCallbackHandler(mAccessToken);
    }

    @Override
    public void addAuthenticateHeader(HttpServletResponse pResponse,
                                      final Exception pException) throws IOException {

        // Only the oauth2 Unauthorized type gets error attributes; every other exception is handed
        // to the base class unchanged.
        if (pException instanceof Unauthorized) {
            final Unauthorized unauthorized = (Unauthorized) pException;
            final StringBuilder builder = new StringBuilder(getResponseHeaderValue());

            // With error "invalid_token" and no description, the header value ends with ,
            // error="invalid_token"; error_description is appended only when non-null.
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
