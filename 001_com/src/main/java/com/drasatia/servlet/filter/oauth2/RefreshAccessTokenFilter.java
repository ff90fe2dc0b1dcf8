/*
 * Renews an OAuth2 access token from a refresh-token cookie when a request carries no access-token
 * cookie, and lets the rest of the chain see the new token at once. Its injected configuration,
 * application type and HttpClient are checked in startFilter and shared by every request. process
 * forwards the request untouched at the first unmet precondition. Otherwise it posts a refresh
 * grant to the provider's token URL, sets a new access-token cookie and passes on a wrapped
 * request that includes it. The chain runs at most once per request, and if the token call throws,
 * it does not run.
 */
package com.drasatia.servlet.filter.oauth2;

import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;
import com.drasatia.servlet.NurseryServletFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * This filter will read the OAuth2 access and refresh cookies and
 * determine if the access token has expired. If it has, then it will fetch a
 * new access token from the OAuth provider and set the cookie.
 * 
 */
public class RefreshAccessTokenFilter extends NurseryServletFilter {
    @Inject
    private OAuth2ProviderConfiguration mOAuth2ProviderConfiguration;

    @Inject
    private String mApplicationType;

    @Inject
    private HttpClient mHttpClient;

    /**
     * Fails at startup so that process can use the three injected fields without null checks.
     */
    @Override
    protected void startFilter(final FilterConfig pConfig)
            throws IllegalStateException, IllegalArgumentException, Exception {
        Validate.notNull(mHttpClient, "HttpClient may not be null");
        Validate.notNull(mOAuth2ProviderConfiguration,
                "OAuthProviderConfiguration may not be null");
        Validate.isTrue(StringUtils.isNotBlank(mApplicationType),
                "ApplicationType may not be null");
    }

    @Override
    protected void stopFilter() throws IllegalStateException, Exception {
    }

    @Override
    protected void process(final ServletRequest pServletRequest,
            final ServletResponse pServletResponse,
            final FilterChain pFilterChain) throws IOException, ServletException {
        // Each early exit forwards the original request and response and returns without
        // contacting the provider.
        if (!mOAuth2ProviderConfiguration.isServiceRunning()) {
            pFilterChain.doFilter(pServletRequest, pServletResponse);
            return;
        }

        final OAuth2ProviderConfiguration.ClientIdAndSecret clientIdAndSecret =
            mOAuth2ProviderConfiguration.getClientIdAndSecretFor(mApplicationType);
        if (clientIdAndSecret == null) {
            pFilterChain.doFilter(pServletRequest, pServletResponse);
            return;
        }

        // getCookies returns null rather than an empty array when no cookies were sent.
        final Cookie[] cookies =
            ((HttpServletRequest) pServletRequest).getCookies();
        if (cookies == null) {
            pFilterChain.doFilter(pServletRequest, pServletResponse);
            return;
        }

        // A present access-token cookie, named by the provider name plus "_at", counts as valid;
        // its absence, for instance after its max age ran out, is what triggers a refresh.
        final Cookie accessTokenCookie =
            getCookie(cookies,
                      mOAuth2ProviderConfiguration.getName() + "_at");
        if (accessTokenCookie != null) {
            pFilterChain.doFilter(pServletRequest, pServletResponse);
            return;
        }

        final Cookie refreshTokenCookie =
            getCookie(cookies,
                      mOAuth2ProviderConfiguration.getName() + "_rt");
        if (refreshTokenCookie == null) {
            pFilterChain.doFilter(pServletRequest, pServletResponse);
            return;
        }

        final HttpPost post =
            new HttpPost(mOAuth2ProviderConfiguration.getTokenUrl());
        post.addHeader("content-type", "application/x-www-form-urlencoded");
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("refresh_token",
                                          refreshTokenCookie.getValue()));
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        params.add(new BasicNameValuePair("client_id",
                                          clientIdAndSecret.getClientId()));
        params.add(new BasicNameValuePair("client_secret",
                                          clientIdAndSecret.getClientSecret()));
        final UrlEncodedFormEntity paramEntity =
            new UrlEncodedFormEntity(params);
        post.setEntity(paramEntity);

        // Keeps the fallback below from running the chain a second time once the wrapped request
        // has been passed on.
        HttpResponse httpResponse = null;
        boolean forwarded = false;
        try {
            httpResponse = mHttpClient.execute(post);
            // Any other status, or a 200 without a non-blank access_token, leaves forwarded false
            // and ends in the unchanged pass-through.
            if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                final JSONMap attributes =
                    new JSONMap(IOUtils.toString(httpResponse.getEntity()
                                                             .getContent()));
                final Integer expiresIn = attributes.getAsInteger("expires_in");
                // The cookie lives three quarters of the token lifetime so that it lapses first:
                // expires_in 3600 gives 2700 seconds, 10 gives (int) 7.5 = 7, and a missing
                // expires_in gives -1, a browser-session cookie.
                final Cookie cookie =
                    addCookie(((HttpServletResponse) pServletResponse),
                              attributes,
                              mOAuth2ProviderConfiguration.getName() + "_at",
                              "access_token",
                              expiresIn == null ? -1 : (int) (expiresIn.intValue() * 0.75));
                if (cookie != null) {
                    // The browser sends the new cookie only on a later request, so it is appended
                    // to a copy of the incoming array and served to downstream code now through a
                    // request wrapper.
                    final Cookie[] newCookies = new Cookie[cookies.length + 1];
                    System.arraycopy(cookies, 0, newCookies, 0, cookies.length);
                    newCookies[newCookies.length - 1] = cookie;
                    pFilterChain.doFilter(new HttpServletRequestWrapper(((HttpServletRequest) pServletRequest)) {
                        @Override
                        public Cookie[] getCookies() {
                            return newCookies;
                        }
                    }, pServletResponse);
                    forwarded = true;
                }
            }
        } finally {
            // In the success path this runs after downstream processing has finished; when execute
            // or parsing throws, it still releases the response before the exception propagates.
            HttpClientUtils.closeQuietly(httpResponse);
        }
        // No new access token: continue unchanged after the token response is released
        if (!forwarded) {
            pFilterChain.doFilter(pServletRequest, pServletResponse);
        }
    }

    /**
     * Sets a cookie named pName with path "/" that holds the pKey value of the token response, and
     * returns it; it returns null and sets nothing when that value is missing or blank.
     */
    private Cookie addCookie(final HttpServletResponse pResponse,
            final JSONMap pAttributes, final String pName,
            final String pKey, final int pMaxAge) {
        final String value = pAttributes.getAsString(pKey);
        if (StringUtils.isNotBlank(value)) {
            final Cookie cookie = new Cookie(pName, value);
            cookie.setMaxAge(pMaxAge);
            cookie.setPath("/");
            pResponse.addCookie(cookie);
            return cookie;
        }
        return null;
    }

    /**
     * Returns the first cookie whose name equals pName exactly, or null; pCookies must not be
     * null.
     */
    private Cookie getCookie(final Cookie[] pCookies, final String pName) {
        for (final Cookie cookie : pCookies) {
            if (pName.equals(cookie.getName())) {
                return cookie;
            }
        }
        return null;
    }

}
