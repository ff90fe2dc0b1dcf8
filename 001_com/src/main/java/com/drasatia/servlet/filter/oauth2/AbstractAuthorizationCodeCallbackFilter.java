/*
 * Handles the provider's redirect back to this application in the authorization code flow.
 * doFilterImpl is reached through OAuth2Filter only for GET. It first checks the state parameter
 * against the state cookie set by OAuth2AuthorizationFilter, then posts the one-time code with the
 * client id and secret to the provider's token URL. A 200 reply is parsed as JSON and handed to
 * success. A wrong state or any other status goes to failure, and a request without a code goes to
 * oneTimeCodeNotPresent. Subclasses decide what each outcome writes to the response.
 */
package com.drasatia.servlet.filter.oauth2;

import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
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
 * An implementation of OAuth 2.0 client flow.
 *
 */
public abstract class AbstractAuthorizationCodeCallbackFilter extends OAuth2Filter {
    // @Inject(s) ===================================================================================

    @Inject
    private HttpClient mHttpClient;

    // Constructor ==================================================================================

    public AbstractAuthorizationCodeCallbackFilter() {
        // Only GET is accepted here, and OAuth2Filter answers any other method with 400.
        super("GET");
    }

    // Life-cycle ===================================================================================

    @Override
    public void init(final FilterConfig pConfig) throws ServletException {
        super.init(pConfig);

        // Runs after the parent's checks, so a missing HttpClient fails at start-up rather than on
        // the first callback.
        Validate.notNull(mHttpClient, "HttpClient may not be null");
    }

    // Access =======================================================================================

    @Override
    protected void doFilterImpl(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final OAuth2ProviderConfiguration pOAuthProviderConfiguration, final OAuth2ProviderConfiguration.ClientIdAndSecret pClientIdAndSecret, final FilterChain pFilterChain)
            throws IOException, ServletException {

        final String code = pRequest.getParameter("code");

        if (StringUtils.isNotBlank(code)) {
            // The cookie is named after the provider, so a provider named x keeps its state in
            // x_state. A mismatch ends the request before the code is sent anywhere.
            if (!isStateOfThisBrowser(pRequest, pOAuthProviderConfiguration.getName() + "_state")) {
                failure(pRequest, pResponse, pFilterChain, HttpServletResponse.SC_BAD_REQUEST, "State does not match");
                return;
            }

            final HttpPost post = new HttpPost(pOAuthProviderConfiguration.getTokenUrl());
            post.addHeader("content-type", "application/x-www-form-urlencoded");

            final List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("code", code));
            // getRequestURL leaves out the query string, so the code and state parameters are not
            // part of the value sent.
            params.add(new BasicNameValuePair("redirect_uri", pRequest.getRequestURL().toString()));
            params.add(new BasicNameValuePair("grant_type", "authorization_code"));
            params.add(new BasicNameValuePair("client_id", pClientIdAndSecret.getClientId()));
            params.add(new BasicNameValuePair("client_secret", pClientIdAndSecret.getClientSecret()));

            final UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(params);
            post.setEntity(paramEntity);

            // Declared outside try so that finally can release it. It stays null when execute
            // throws, and closeQuietly accepts null.
            HttpResponse httpResponse = null;

            try {
                httpResponse = mHttpClient.execute(post);

                if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                    // The whole body is read as text and parsed into a JSONMap, which success
                    // receives with entries such as access_token and expires_in.
                    final JSONMap attributes = new JSONMap(IOUtils.toString(httpResponse.getEntity().getContent()));
                    success(pRequest, pResponse, attributes, pFilterChain);
                } else {
                    // The provider's own status and reason phrase are passed on, not a fixed
                    // error.
                    failure(pRequest, pResponse, pFilterChain, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
                }
            } finally {
                HttpClientUtils.closeQuietly(httpResponse);
            }
        } else {
            oneTimeCodeNotPresent(pRequest, pResponse, pFilterChain);
        }
    }

    /**
     * @return whether the state parameter is the one OAuth2AuthorizationFilter kept in the named
     *         cookie of this browser.
     */
    private static boolean isStateOfThisBrowser(final HttpServletRequest pRequest, final String pCookieName) {
        final String state = pRequest.getParameter("state");
        // getCookies returns null when the browser sent no cookies, so both checks are needed
        // before the loop.
        if (state != null && pRequest.getCookies() != null) {
            for (final Cookie cookie : pRequest.getCookies()) {
                if (pCookieName.equals(cookie.getName()) && state.equals(cookie.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    // To implement ================================================================================

    protected abstract void failure(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final FilterChain pFilterChain, final int pStatusCode, final String pReasonPhrase) throws IOException, ServletException;

    /**
     * Called when the code parameter is missing or blank; no call to the provider has been made at
     * that point.
     */
    protected abstract void oneTimeCodeNotPresent(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final FilterChain pFilterChain) throws IOException, ServletException;

    /**
     * Called only for a 200 token reply; pAttributes holds the parsed JSON body.
     */
    protected abstract void success(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final JSONMap pAttributes, final FilterChain pFilterChain) throws IOException, ServletException;
}
