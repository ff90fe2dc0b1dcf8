/*
 * Base for the OAuth 2.0 filters. init checks that a provider configuration and an application
 * type were injected. Each request then looks up the client id and secret for that application
 * type. When the HTTP method is the one given to the constructor, it calls the subclass's
 * doFilterImpl with the typed request, response and provider data. resolve turns a configured URI
 * into an absolute URL for redirects and redirect_uri values.
 */
package com.drasatia.servlet.filter.oauth2;

import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.nursery.Inject;
import com.drasatia.servlet.GenericFilter;

import java.io.IOException;
import java.net.URI;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public abstract class OAuth2Filter extends GenericFilter {
    /**
     * The one method the subclass accepts. It is compared ignoring case, so GET and get both
     * match.
     */
    private final String mSupportedMethod;

    // @Inject(s) ===================================================================================

    @Inject
    private OAuth2ProviderConfiguration mOAuth2ProviderConfiguration;
    /**
     * Selects which client id and secret of the provider configuration this filter uses.
     */
    @Inject
    private String mApplicationType;

    // Constructor ==================================================================================

    public OAuth2Filter(final String pSupportedMethod) {
        mSupportedMethod = pSupportedMethod;
    }

    // Life-cycle ===================================================================================

    @Override
    public void init(final FilterConfig pConfig) throws ServletException {
        super.init(pConfig);

        Validate.notNull(mOAuth2ProviderConfiguration, "OAuthProviderConfiguration may not be null");
        // A blank application type fails here too, not only a null one.
        Validate.isTrue(StringUtils.isNotBlank(mApplicationType), "ApplicationType may not be null");
    }

    // Access =======================================================================================

    protected void doFilterImpl(final ServletRequest pRequest, final ServletResponse pResponse, final FilterChain pFilterChain) throws IOException, ServletException {
        // Looked up on every request. A null result, meaning no client for this application type,
        // is answered with 400 below, the same as a wrong method.
        final OAuth2ProviderConfiguration.ClientIdAndSecret clientIdAndSecret = mOAuth2ProviderConfiguration.getClientIdAndSecretFor(mApplicationType);
        final HttpServletRequest request = (HttpServletRequest)pRequest;
        final HttpServletResponse response = (HttpServletResponse)pResponse;

        if (supports(request.getMethod()) && clientIdAndSecret != null) {
            doFilterImpl(request, response, mOAuth2ProviderConfiguration, clientIdAndSecret, pFilterChain);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not supported");
        }
    }

    /**
     * Package-level access lets subclasses in this package, such as the cookie callback, read the
     * provider name for their cookie names.
     */
    OAuth2ProviderConfiguration getOAuth2ProviderConfiguration() {
        return mOAuth2ProviderConfiguration;
    }

    // Helpers ======================================================================================

    private boolean supports(final String pMethod) {
        return mSupportedMethod.equalsIgnoreCase(pMethod);
    }

    // To implement ===============================================================================

    protected abstract void doFilterImpl(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final OAuth2ProviderConfiguration pOAuthProviderConfiguration, final OAuth2ProviderConfiguration.ClientIdAndSecret pClientIdAndSecret, final FilterChain pFilterChain) throws IOException, ServletException;

    // Resolvers ====================================================================================

    protected String resolve(final HttpServletRequest pRequest, final URI pRedirectUri) {
        // An absolute URI is used as it stands. Only a relative one gets this request's scheme,
        // host, port and context path.
        if (pRedirectUri.isAbsolute()) {
            return pRedirectUri.toString();
        }

        final StringBuilder url = new StringBuilder();
        String scheme = pRequest.getScheme();
        int port = pRequest.getServerPort();
        // A negative port means none is known and is taken as 80.
        if (port < 0)
            port = 80;

        url.append(scheme);
        url.append("://");
        url.append(pRequest.getServerName());
        // The scheme's default port is left out and any other port is written: http on 8080 gives
        // :8080, while https on 443 gives no port.
        if ((scheme.equals("http") && (port != 80))
                || (scheme.equals("https") && (port != 443))) {
            url.append(':');
            url.append(port);
        }

        url.append(pRequest.getContextPath());
        // The URI is appended right after the context path, so context /app and URI /done end in
        // /app/done.
        url.append(pRedirectUri);

        return url.toString();
    }
}
