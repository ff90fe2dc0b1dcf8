/*
 * Restricts an OAuth filter to a single HTTP method. The request's method is compared, ignoring
 * case, with the one given to the constructor. A match passes the request, the response and a
 * provider configuration to the subclass's doFilterImpl overload, and any other method gets a 400
 * "Not supported". The configuration is looked up from GlobalBus by a fixed path when each filter
 * instance is created.
 */
package com.drasatia.servlet.filter;

import com.drasatia.auth.jaas.oauth.OAuthProviderConfiguration;
import com.drasatia.servlet.GenericFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.GlobalBus;

public abstract class AbstractOAuth2AuthenticationFilter extends GenericFilter {

    private final String mSupportedMethod;

    private OAuthProviderConfiguration mOAuthProviderConfiguration =
            (OAuthProviderConfiguration) GlobalBus.lookupSafe("/neo/auth/GoogleOAuthConfiguration");

    public AbstractOAuth2AuthenticationFilter(String pSupportedMethod) {
        mSupportedMethod = pSupportedMethod;
    }

    protected void doFilterImpl(ServletRequest pRequest, ServletResponse pResponse,
                                FilterChain pFilterChain) throws IOException, ServletException {
        // The casts assume an HTTP request and response; any other kind fails here with
        // ClassCastException.
        final HttpServletRequest request = (HttpServletRequest) pRequest;
        final HttpServletResponse response = (HttpServletResponse) pResponse;

        if (supports(request.getMethod())) {
            doFilterImpl(request, response, mOAuthProviderConfiguration);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not supported");
        }
    }

    /**
     * equalsIgnoreCase makes "get" match "GET", and a null method gives false.
     */
    private boolean supports(String pMethod) {
        return mSupportedMethod.equalsIgnoreCase(pMethod);
    }

    protected abstract void doFilterImpl(final HttpServletRequest pRequest,
                                         final HttpServletResponse pResponse,
                                         final OAuthProviderConfiguration pOAuthProviderConfiguration)
            throws IOException, ServletException;
}
