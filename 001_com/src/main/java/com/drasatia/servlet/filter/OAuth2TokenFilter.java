/*
 * Handles token requests on POST by posting a form to the provider's token endpoint and relaying
 * the answer. If the request has a code, it sends an authorization_code grant with code and
 * redirect_uri copied from the request. Otherwise, if it has a refresh token, it sends a
 * refresh_token grant. In both cases the client id and secret come from server configuration. On
 * 200 the provider's body is streamed back; on any other status its WWW-Authenticate headers and
 * status line are passed on.
 */
package com.drasatia.servlet.filter;

import com.drasatia.auth.jaas.oauth2.OAuth2ProviderConfiguration;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicNameValuePair;

public class OAuth2TokenFilter extends OAuth2Filter {

    /**
     * Required by init; shared by all requests to this filter.
     */
    @Inject
    private HttpClient mHttpClient;

    public OAuth2TokenFilter() {
        super("POST");
    }

    @Override
    public void init(final FilterConfig pConfig) throws ServletException {
        super.init(pConfig);
        Validate.notNull(mHttpClient, "HttpClient may not be null");
    }

    @Override
    protected void doFilterImpl(
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse,
            final OAuth2ProviderConfiguration pOAuthProviderConfiguration,
            final OAuth2ProviderConfiguration.ClientIdAndSecret pClientIdAndSecret,
            final FilterChain pFilterChain
            ) throws IOException, ServletException {
        final HttpPost post =
                new HttpPost(pOAuthProviderConfiguration.getTokenUrl());
        post.addHeader("content-type", "application/x-www-form-urlencoded");
        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        // A code wins over a refresh token when both are present; when neither is present no grant
        // type is sent and only the client credentials are posted.
        if (StringUtils.isNotBlank(pRequest.getParameter("code"))) {
            // Code and redirect uri must match the ones in the authorisation
            // request
            params.add(echoParameter("code", pRequest));
            // When a code is present but redirect_uri is missing, echoParameter throws
            // IllegalArgumentException before anything is sent.
            params.add(echoParameter("redirect_uri", pRequest));
            params.add(new BasicNameValuePair("grant_type",
                    "authorization_code"));
        } else if (StringUtils.isNotBlank(pRequest
                .getParameter("refresh_token"))) {
            params.add(echoParameter("refresh_token", pRequest));
            params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        }
        // client id and client secrets determined based on requested
        // application type
        params.add(new BasicNameValuePair("client_id", pClientIdAndSecret
                .getClientId()));
        params.add(new BasicNameValuePair("client_secret", pClientIdAndSecret
                .getClientSecret()));

        // Form-encodes every collected pair into the request body.
        final UrlEncodedFormEntity paramEntity =
                new UrlEncodedFormEntity(params);
        post.setEntity(paramEntity);
        HttpResponse httpResponse = null;
        try {
            // Execute the POST and echo the response to the requester.
            httpResponse = mHttpClient.execute(post);
            // Only the body is relayed on success; the provider's headers, such as its content
            // type, are not copied.
            if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                IOUtils.copy(httpResponse.getEntity().getContent(),
                        pResponse.getOutputStream());
            } else {
                // Copies the provider's challenge headers so the caller sees why the token request
                // was refused.
                echoHeader("WWW-Authenticate", httpResponse, pResponse);
                pResponse.sendError(httpResponse.getStatusLine()
                        .getStatusCode(), httpResponse.getStatusLine()
                        .getReasonPhrase());
            }
        } finally {
            // Releases the provider's connection on every path, including exceptions; closeQuietly
            // also accepts the null left when execute throws.
            HttpClientUtils.closeQuietly(httpResponse);
        }
    }

    /**
     * Throws IllegalArgumentException naming the received value when the parameter differs from
     * the expected one; a missing parameter fails the same way.
     */
    private void validate(
            final String pName,
            final String pExpectedValue,
            final HttpServletRequest pRequest) {
        Validate.isTrue(pExpectedValue.equals(pRequest.getParameter(pName)),
                String.format("%s is not a valid value for %s",
                        pRequest.getParameter(pName), pName));
    }

    private void echoHeader(
            final String pName,
            final HttpResponse pHttpResponse,
            final HttpServletResponse pResponse) {
        // Copies every header with the given name, so repeated headers keep all their values.
        for (final Header header : pHttpResponse.getHeaders(pName)) {
            pResponse.addHeader(header.getName(), header.getValue());
        }
    }

    /**
     * Copies a request parameter under the same name; an empty value is still passed on, and only
     * a missing one throws.
     */
    private NameValuePair echoParameter(
            final String pName,
            final HttpServletRequest pRequest) {
        final String value = pRequest.getParameter(pName);
        if (value == null) {
            throw new IllegalArgumentException(String.format(
                    "Required parameter %s not found", pName));
        }
        return new BasicNameValuePair(pName, value);
    }
}
