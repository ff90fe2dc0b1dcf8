/*
 * Starts the OAuth2 authorization-code flow on GET requests by redirecting the browser to the
 * provider's authorization URL. It adds the client id, scope, redirect URI, a random state and any
 * extra parameters from the client's configuration, and stores the state in a cookie named after
 * the provider so the callback can compare the two.
 */
package com.drasatia.servlet.filter;

import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OAuth2AuthorizationFilter extends OAuth2Filter {

    /**
     * Optional; when unset, the redirect URI is taken from the request's redirect_uri parameter
     * instead.
     */
    @Inject
    private URI mRedirectUri;

    public OAuth2AuthorizationFilter() {
        super("GET");
    }

    @Override
    protected void doFilterImpl(
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse,
            final OAuth2ProviderConfiguration pOAuthProviderConfiguration,
            final OAuth2ProviderConfiguration.ClientIdAndSecret pClientIdAndSecret,
            final FilterChain pFilterChain) throws IOException,
            ServletException {
        // The code callback checks the state against this cookie.
        final String state = UUID.randomUUID().toString();
        final Cookie stateCookie =
                new Cookie(pOAuthProviderConfiguration.getName() + "_state", state);
        // Path "/" makes the cookie visible to the callback at any path on this host.
        stateCookie.setPath("/");
        pResponse.addCookie(stateCookie);
        // The state is a UUID string made only of hex digits and hyphens, so it is safe in the URL
        // without encoding, unlike the other values.
        final StringBuilder builder =
                new StringBuilder(String.format("%s?client_id=%s&response_type=code&scope=%s" +
                        "&redirect_uri=%s&state=%s",
                        pOAuthProviderConfiguration.getAuthorizationUrl(),
                        encode(pClientIdAndSecret.getClientId()),
                        encode(pOAuthProviderConfiguration.getScope()),
                        encode(getRedirectUri(pRequest)),
                        state));
        // Extra client-specific parameters are appended after the standard ones, each name and
        // value URL-encoded.
        for (final Map.Entry<String, String> authParam : pClientIdAndSecret
                .getAuthenticationParameters().entrySet()) {
            builder.append(String.format("&%s=%s", encode(authParam.getKey()),
                    encode(authParam.getValue())));
        }
        pResponse.sendRedirect(builder.toString());
    }

    protected String getRedirectUri(final HttpServletRequest pRequest)
            throws ServletException {
        if (mRedirectUri == null) {
            return pRequest.getParameter("redirect_uri");
        }
        return resolve(pRequest, mRedirectUri);
    }

    /**
     * Encodes as UTF-8 form data and passes null through unchanged.
     */
    private static String encode(final String pValue) throws IOException {
        if (pValue == null) {
            return null;
        }
        return URLEncoder.encode(pValue, "UTF-8");
    }
}
