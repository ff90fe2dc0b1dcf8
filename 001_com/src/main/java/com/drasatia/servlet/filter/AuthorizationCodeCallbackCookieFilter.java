/*
 * Finishes the OAuth2 authorization-code callback by saving the returned access token in a browser
 * cookie and redirecting to a configured success page. It fills in the three outcome hooks of its
 * parent filter: failure passes the given status and reason through, a missing one-time code gets
 * 400, and success sets the cookie and redirects. A relative success URI is made absolute against
 * the request's host and context path through the shared resolve method.
 */
package com.drasatia.servlet.filter;

import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.net.URI;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class AuthorizationCodeCallbackCookieFilter extends
        AbstractAuthorizationCodeCallbackFilter {

    /**
     * Required by init; may be relative, in which case resolve prefixes the request's scheme,
     * host, port and context path.
     */
    @Inject
    private URI mSuccessUri;

    public void init(final FilterConfig pConfig) throws ServletException {
        super.init(pConfig);
        Validate.notNull(mSuccessUri, "SuccessUri may not be null");
    }

    @Override
    protected void failure(
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse,
            final FilterChain pFilterChain,
            final int pStatusCode,
            final String pReasonPhrase) throws IOException, ServletException {
        pResponse.sendError(pStatusCode, pReasonPhrase);
    }

    @Override
    protected void oneTimeCodeNotPresent(
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse,
            final FilterChain pFilterChain) throws IOException,
            ServletException {
        pResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "No one-time code found");
    }

    @Override
    protected void success(
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse,
            final JSONMap pAttributes,
            final FilterChain pFilterChain) throws IOException, ServletException {
        // The cookie is named after the provider plus "_at"; with expires_in 3600 and a provider
        // named demo it becomes demo_at lasting 3600 seconds, and without expires_in the max age
        // is -1, which the servlet API treats as a cookie that ends with the browser session.
        addCookie(pResponse, pAttributes, getOAuth2ProviderConfiguration()
                .getName() + "_at", "access_token",
                pAttributes.getAsInteger("expires_in") == null ? -1
                        : pAttributes.getAsInteger("expires_in"));
        // The redirect happens even when no cookie was added.
        pResponse.sendRedirect(resolve(pRequest, mSuccessUri));
    }

    private void addCookie(
            final HttpServletResponse pResponse,
            final JSONMap pAttributes,
            final String pName,
            final String pKey,
            final int pMaxAge) {
        final String value = pAttributes.getAsString(pKey);
        // A blank or missing token adds no cookie at all, rather than one holding an empty value.
        if (StringUtils.isNotBlank(value)) {
            final Cookie cookie = new Cookie(pName, value);
            cookie.setMaxAge(pMaxAge);
            cookie.setPath("/");
            pResponse.addCookie(cookie);
        }
    }
}
