package com.drasatia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The OAuth2 flow against the provider stand-in under /provider/*, as a browser would run it.
 */
public class OAuth2Test extends BootstrappedWebappTest
{
    private static final String PAGE = "/protected/user.jsp";

    private static String path(String pUrl)
    {
        return pUrl.substring(pUrl.indexOf('/', "http://".length()));
    }

    /** The cookies the callback sets, after the redirects to the provider and back. */
    private static Map<String, String> signIn() throws Exception
    {
        WebappServer.Response authorization = sServer.get("/oauth2/authorize");
        String authorize = authorization.header("Location");
        // Keeps only the name=value pair of the state cookie; the same pair, without the demo_
        // prefix on its name, must appear as a query parameter of the authorize URL.
        String state = authorization.header("Set-Cookie").split(";")[0];
        assertTrue(authorize, authorize.contains("/provider/authorize?client_id=webapp-client&response_type=code&scope=profile"
                + "&redirect_uri=http%3A%2F%2Flocalhost%3A"));
        // The redirect_uri is percent-encoded, so its path shows as %2Foauth2%2Fcallback, followed
        // by the state pair and prompt=login.
        assertTrue(authorize, authorize.endsWith("%2Foauth2%2Fcallback&" + state.replace("demo_", "") + "&prompt=login"));
        // The provider answers the authorize request with a redirect straight back to the
        // callback, carrying a code.
        String callback = sServer.get(path(authorize)).header("Location");
        // a code that comes back without this browser's state is not taken
        assertEquals(400, sServer.get(path(callback)).mStatus);
        // With the state cookie the callback takes the code, sets the token cookies and redirects
        // to the protected page.
        WebappServer.Response signedIn = sServer.get(path(callback), "Cookie", state);
        assertEquals(302, signedIn.mStatus);
        assertTrue(signedIn.header("Location").endsWith(PAGE));
        Map<String, String> cookies = new HashMap<String, String>();
        // Each Set-Cookie header is cut into the name before the first '=' and the value up to the
        // first ';', so every header is expected to carry a ';' after its value.
        for (String cookie : signedIn.mHeaders.get("Set-Cookie"))
        {
            cookies.put(cookie.substring(0, cookie.indexOf('=')), cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';')));
        }
        return cookies;
    }

    @Test
    public void theCodeCallbackSetsTokenCookiesThatLogIn() throws Exception
    {
        Map<String, String> cookies = signIn();
        // Only the access-token cookie is sent, and it alone logs in; a callback without a code,
        // or with a code never issued, is a bad request.
        assertEquals("user: Alice Example\n", sServer.get(PAGE, "Cookie", "demo_at=" + cookies.get("demo_at")).text());
        assertEquals(400, sServer.get("/oauth2/callback").mStatus);
        assertEquals(400, sServer.get("/oauth2/callback?code=unknown").mStatus);
    }

    @Test
    public void aBearerTokenTheProviderIssuedLogsIn() throws Exception
    {
        String token = signIn().get("demo_at");
        assertEquals("user: Alice Example\n", sServer.get(PAGE, "Authorization", "Bearer " + token).text());
        WebappServer.Response refused = sServer.get(PAGE, "Authorization", "Bearer unknown");
        assertEquals(401, refused.mStatus);
        // An unknown Bearer token gets 401, with invalid_token named in the challenge.
        assertTrue(refused.header("WWW-Authenticate"), refused.header("WWW-Authenticate").contains("error=\"invalid_token\""));
    }

    @Test
    public void theRefreshTokenCookieGetsANewAccessToken() throws Exception
    {
        // Only the refresh-token cookie is sent: the page still shows the user, and the response
        // sets a new access-token cookie.
        WebappServer.Response response = sServer.get(PAGE, "Cookie", "demo_rt=" + signIn().get("demo_rt"));
        assertEquals("user: Alice Example\n", response.text());
        List<String> cookies = response.mHeaders.get("Set-Cookie");
        assertTrue(String.valueOf(cookies), cookies.stream().anyMatch(cookie -> cookie.startsWith("demo_at=")));
    }

    @Test
    public void theTokenProxyEchoesTheProvidersAnswer() throws Exception
    {
        String authorize = sServer.get("/oauth2/authorize").header("Location");
        String callback = sServer.get(path(authorize)).header("Location");
        // The code is everything after code= in the callback URL, so it must be the callback's
        // last parameter.
        String code = callback.substring(callback.indexOf("code=") + 5);
        // The redirect_uri pair is reposted still percent-encoded, exactly as the authorize URL
        // carried it.
        String redirectUri = authorize.substring(authorize.indexOf("redirect_uri=")).split("&")[0];
        JSONObject tokens = new JSONObject(sServer.post("/oauth2/token", "code=" + code + "&" + redirectUri).text());
        assertEquals("Bearer", tokens.getString("token_type"));
        JSONObject refreshed = new JSONObject(sServer.post("/oauth2/token", "refresh_token=" + tokens.getString("refresh_token")).text());
        // A refresh returns the same refresh token, and an unknown one is a bad request.
        assertEquals(tokens.getString("refresh_token"), refreshed.getString("refresh_token"));
        assertEquals(400, sServer.post("/oauth2/token", "refresh_token=unknown").mStatus);
    }
}
