/*
 * Completes the code flow by keeping the tokens in browser cookies. After
 * AbstractAuthorizationCodeCallbackFilter exchanges the code, success writes the access token into
 * a <provider>_at cookie. When a positive number of days is set, it also writes the refresh token
 * into <provider>_rt, then redirects to the success URI. Failures and a missing code become error
 * responses with the given status.
 */
package com.drasatia.servlet.filter.oauth2;

import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class AuthorizationCodeCallbackCookieFilter extends AbstractAuthorizationCodeCallbackFilter {
    // @Inject(s) ===================================================================================

    @Inject
    private URI mSuccessUri;
    /**
     * Not validated: zero or a negative value is allowed and means no refresh token cookie is
     * written.
     */
    @Inject
    private int mNumberOfDaysToKeepRefreshToken;

    // Life-cycle ===================================================================================

    @Override
    public void init(final FilterConfig pConfig) throws ServletException {
        super.init(pConfig);

        Validate.notNull(mSuccessUri, "SuccessUri may not be null");
    }

    // Hooks ========================================================================================

    @Override
    protected void failure(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final FilterChain pFilterChain, final int pStatusCode, final String pReasonPhrase) throws IOException, ServletException {
        pResponse.sendError(pStatusCode, pReasonPhrase);
    }

    @Override
    protected void oneTimeCodeNotPresent(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final FilterChain pFilterChain) throws IOException, ServletException {
        pResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "No one-time code found");
    }

    @Override
    protected void success(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final JSONMap pAttributes, final FilterChain pFilterChain) throws IOException, ServletException {
        // The access token cookie expires after three quarters of the token's lifetime, or with the
        // browser session when the provider gives no lifetime.
        final Integer expiresIn = pAttributes.getAsInteger("expires_in");
        // With expires_in of 3600 the cookie lives (int)(3600*0.75) = 2700 seconds, and -1 makes
        // it a session cookie.
        addCookie(pResponse, pAttributes, getOAuth2ProviderConfiguration().getName() + "_at", "access_token", expiresIn == null ? -1 : (int)(expiresIn*0.75));

        if (mNumberOfDaysToKeepRefreshToken > 0) {
            // Days become seconds for setMaxAge, so 30 days give 2592000.
            addCookie(pResponse, pAttributes, getOAuth2ProviderConfiguration().getName() + "_rt", "refresh_token", (int)TimeUnit.DAYS.toSeconds(mNumberOfDaysToKeepRefreshToken));
        }

        // resolve makes a relative success URI absolute against this request's host and context
        // path.
        pResponse.sendRedirect(resolve(pRequest, mSuccessUri));
    }

    /**
     * Writes nothing when the key is absent or blank in the reply, so a provider that returns no
     * refresh token leaves no _rt cookie.
     */
    private void addCookie(final HttpServletResponse pResponse, final JSONMap pAttributes, final String pName, final String pKey, final int pMaxAge) {
        final String value = pAttributes.getAsString(pKey);

        if (StringUtils.isNotBlank(value)) {
            final Cookie cookie = new Cookie(pName, value);
            cookie.setMaxAge(pMaxAge);
            // Path / sends the cookie with every request to this host, not only with requests
            // under this callback's path.
            cookie.setPath("/");

            pResponse.addCookie(cookie);
        }
    }
}
