/*
 * Handles the GET redirect back from an OAuth2 authorization server. It first checks that the
 * returned state parameter equals this browser's "<provider>_state" cookie. It then exchanges the
 * one-time code for tokens by POSTing a form with the client id and secret to the provider's token
 * URL. A 200 reply is parsed as JSON and passed to success; any other status, or a state mismatch,
 * goes to failure; a request with no code goes to oneTimeCodeNotPresent. Subclasses decide what
 * each outcome writes to the response.
 */
package com.drasatia.servlet.filter;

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

public abstract class AbstractAuthorizationCodeCallbackFilter extends OAuth2Filter {

    @Inject
    private HttpClient mHttpClient;

    public AbstractAuthorizationCodeCallbackFilter() {
        super("GET");
    }

    @Override
    public void init(FilterConfig pConfig) throws ServletException {
        super.init(pConfig);
        // Checked after super.init, so a missing injected HttpClient makes filter startup fail
        // with IllegalArgumentException instead of failing on the first callback.
        Validate.notNull(mHttpClient, "HttpClient may not be null");
    }

    @Override
    protected void doFilterImpl(HttpServletRequest pRequest,
                                HttpServletResponse pResponse,
                                OAuth2ProviderConfiguration pOAuthProviderConfiguration,
                                OAuth2ProviderConfiguration.ClientIdAndSecret pClientIdAndSecret,
                                FilterChain pFilterChain) throws IOException, ServletException {
        final String code = pRequest.getParameter("code");
        // A missing, empty or whitespace-only code skips both the state check and the token
        // request.
        if (StringUtils.isNotBlank(code)) {
            // The code must come back with the state OAuth2AuthorizationFilter gave this browser.
            if (!isStateOfThisBrowser(pRequest,
                    pOAuthProviderConfiguration.getName() + "_state")) {
                failure(pRequest, pResponse, pFilterChain,
                        HttpServletResponse.SC_BAD_REQUEST, "State does not match");
                // Returning here means no request reaches the token endpoint when the state does
                // not match.
                return;
            }
            final HttpPost post = new HttpPost(pOAuthProviderConfiguration.getTokenUrl());
            post.addHeader("content-type", "application/x-www-form-urlencoded");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("code", code));
            // getRequestURL omits the query string, so a callback at /cb?code=x&state=y sends the
            // URL only up to /cb; OAuth 2.0 token endpoints compare this value with the
            // redirect_uri used in the authorization request.
            params.add(new BasicNameValuePair("redirect_uri",
                    pRequest.getRequestURL().toString()));
            params.add(new BasicNameValuePair("grant_type", "authorization_code"));
            params.add(new BasicNameValuePair("client_id", pClientIdAndSecret.getClientId()));
            params.add(new BasicNameValuePair("client_secret",
                    pClientIdAndSecret.getClientSecret()));
            final UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(params);
            post.setEntity(paramEntity);
            HttpResponse httpResponse = null;
            try {
                httpResponse = mHttpClient.execute(post);
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // is passed to failure with its reason phrase.
                if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {

                    // The whole body is read into a string before success runs, so the finally
                    // block can close the response afterwards without cutting the body short.
                    final JSONMap attributes = new JSONMap(IOUtils.toString(httpResponse.getEntity().
                            getContent()));
                    success(pRequest, pResponse, attributes, pFilterChain);
                } else {
                    failure(pRequest, pResponse, pFilterChain,
                            httpResponse.getStatusLine().getStatusCode(),
                            httpResponse.getStatusLine().getReasonPhrase());
                }
            } finally {
                // Runs on every way out of the try, including when execute or JSON parsing throws,
                // so the response from the token endpoint is always released.
                HttpClientUtils.closeQuietly(httpResponse);
            }
        } else {
            oneTimeCodeNotPresent(pRequest, pResponse, pFilterChain);
        }
    }

    private static boolean isStateOfThisBrowser(HttpServletRequest pRequest,
                                                String pCookieName) {
        // True only when the state parameter and a cookie with exactly this name carry the same
        // value; for provider "acme", state=xyz matches only a cookie acme_state=xyz. A missing
        // state or no cookies gives false.
        final String state = pRequest.getParameter("state");
        if (state != null && pRequest.getCookies() != null) {
            for (final Cookie cookie : pRequest.getCookies()) {
                if (pCookieName.equals(cookie.getName()) && state.equals(cookie.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called with the token endpoint's status code and reason phrase when the exchange is
     * rejected, and with 400 when the state does not match.
     */
    protected abstract void failure(HttpServletRequest pRequest,
                                    HttpServletResponse pResponse,
                                    FilterChain pFilterChain,
                                    int pStatusCode,
                                    String pReasonPhrase)
            throws IOException, ServletException;


    /**
     * Called when the code parameter is missing, empty or only whitespace, before any state check
     * or contact with the token endpoint.
     */
    protected abstract void oneTimeCodeNotPresent(HttpServletRequest pRequest,
                                                  HttpServletResponse pResponse,
                                                  FilterChain pFilterChain)
            throws IOException, ServletException;

    /**
     * Receives the token endpoint's 200 body parsed as a JSONMap; the endpoint's HTTP response is
     * closed as soon as this returns.
     */
    protected abstract void success(HttpServletRequest pRequest,
                                    HttpServletResponse pResponse,
                                    JSONMap pAttributes,
                                    FilterChain pFilterChain)
            throws IOException, ServletException;
}
