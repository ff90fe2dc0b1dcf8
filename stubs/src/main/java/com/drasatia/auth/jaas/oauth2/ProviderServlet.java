/*
 * Stand-in for the OAuth2 provider, an outside sign-in service; see README.md.
 */
package com.drasatia.auth.jaas.oauth2;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * A plain OAuth2 provider: <code>GET .../authorize</code> hands a fresh code for the configured user,
 * and the client's state, to the redirect URI; <code>POST .../token</code> trades a code or a refresh token for tokens.
 * Init parameters: <code>clientId</code>, <code>clientSecret</code>, <code>user</code> and
 * <code>expiresIn</code> (seconds). The tokens live in memory, where {@link OAuth2LoginModule}
 * checks them.
 */
public class ProviderServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Codes to the redirect URI and user they were given for. */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<String, String[]>();

    /** Refresh tokens to their user. */
    private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<String, String>();

    /** Access tokens to their user and the time they expire. */
    private static final Map<String, Object[]> ACCESS_TOKENS = new ConcurrentHashMap<String, Object[]>();

    /**
     * @return the user the provider issued the access token for, or null when it did not issue it
     *         or it has expired.
     */
    public static String getUser(String pAccessToken) {
        Object[] issued = pAccessToken == null ? null : ACCESS_TOKENS.get(pAccessToken);
        return issued == null || (Long) issued[1] < System.currentTimeMillis() ? null : (String) issued[0];
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    @Override
    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
        String redirectUri = pRequest.getParameter("redirect_uri");
        if (!"/authorize".equals(pRequest.getPathInfo())) {
            pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (!getInitParameter("clientId").equals(pRequest.getParameter("client_id"))
                || !"code".equals(pRequest.getParameter("response_type")) || redirectUri == null) {
            pResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad authorization request");
        } else {
            String code = random();
            CODES.put(code, new String[] {redirectUri, getInitParameter("user")});
            String state = pRequest.getParameter("state");
            pResponse.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                    + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
        }
    }

    @Override
    protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException {
        if (!"/token".equals(pRequest.getPathInfo())) {
            pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!getInitParameter("clientId").equals(pRequest.getParameter("client_id"))
                || !getInitParameter("clientSecret").equals(pRequest.getParameter("client_secret"))) {
            pResponse.setHeader("WWW-Authenticate", "Basic realm=\"provider\"");
            pResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            pResponse.getWriter().write(new JSONObject().put("error", "invalid_client").toString());
            return;
        }
        String user = null;
        String refreshToken = pRequest.getParameter("refresh_token");
        if ("authorization_code".equals(pRequest.getParameter("grant_type"))) {
            String[] given = pRequest.getParameter("code") == null ? null : CODES.remove(pRequest.getParameter("code"));
            if (given != null && given[0].equals(pRequest.getParameter("redirect_uri"))) {
                user = given[1];
                refreshToken = random();
                REFRESH_TOKENS.put(refreshToken, user);
            }
        } else if ("refresh_token".equals(pRequest.getParameter("grant_type")) && refreshToken != null) {
            user = REFRESH_TOKENS.get(refreshToken);
        }
        pResponse.setContentType("application/json");
        if (user == null) {
            pResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            pResponse.getWriter().write(new JSONObject().put("error", "invalid_grant").toString());
            return;
        }
        int expiresIn = Integer.parseInt(getInitParameter("expiresIn"));
        String accessToken = random();
        ACCESS_TOKENS.put(accessToken, new Object[] {user, System.currentTimeMillis() + expiresIn * 1000L});
        pResponse.getWriter().write(new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", expiresIn).put("refresh_token", refreshToken).toString());
    }
}
