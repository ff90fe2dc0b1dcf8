/*
 * Drives the protected user page through the shared server of the base class with each way of
 * proving identity: Basic credentials, an HTTP Digest response computed against the server's own
 * nonce, a username and token cookie pair, and the per-user limits on reads and writes. Each test
 * checks the page text, the status or the challenge headers.
 */
package com.drasatia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The page behind AuthenticationFilter and RateLimiterFilter, reached with each kind of credentials.
 */
public class AuthenticationTest extends BootstrappedWebappTest
{
    private static final String PAGE = "/protected/user.jsp";

    /**
     * Builds a Basic Authorization value from the user:password pair as UTF-8 bytes in standard
     * Base64; for example "a:b" gives "Basic YTpi".
     */
    private static String basic(String pCredentials)
    {
        return "Basic " + Base64.getEncoder().encodeToString(pCredentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the MD5 digest of the UTF-8 text as 32 lowercase hex digits; the 0xff mask turns
     * each byte into 0 to 255, so a byte of -1 prints as "ff".
     */
    private static String md5(String pText) throws Exception
    {
        StringBuilder result = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8)))
        {
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    @Test
    public void basicLogsTheUserInAndAWrongPasswordDoesNot() throws Exception
    {
        // An unauthenticated request gets three challenges: two have fixed values and are checked
        // exactly, and the Digest one carries a changing nonce, which the next test reads.
        List<String> challenges = sServer.get(PAGE).mHeaders.get("WWW-Authenticate");
        assertEquals(3, challenges.size());
        assertTrue(challenges.contains("Basic realm=\"Demo\""));
        assertTrue(challenges.contains("Bearer realm=\"webapp\", provider=\"demo\""));
        assertEquals("user: Alice Example\n", sServer.get(PAGE, "Authorization", basic("alice:alice-secret")).text());
        assertEquals(401, sServer.get(PAGE, "Authorization", basic("alice:wrong")).mStatus);
    }

    @Test
    public void digestLogsInWithTheResponseToTheChallengesNonce() throws Exception
    {
        // Picks the Digest challenge out of the WWW-Authenticate headers; get() fails the test if
        // none is offered.
        String challenge = sServer.get(PAGE).mHeaders.get("WWW-Authenticate").stream()
                .filter(value -> value.startsWith("Digest ")).findFirst().get();
        Matcher nonce = Pattern.compile("nonce=\"([^\"]+)\"").matcher(challenge);
        assertTrue(challenge, nonce.find());
        // The MD5 Digest response without qop is MD5(HA1:nonce:HA2), where HA1 hashes
        // user:realm:password and HA2 hashes method:uri, so it holds only for this nonce, GET and
        // this page.
        String response = md5(md5("alice:Demo:alice-secret") + ":" + nonce.group(1) + ":" + md5("GET:" + PAGE));
        String header = "Digest username=\"alice\", realm=\"Demo\", nonce=\"" + nonce.group(1) + "\", uri=\"" + PAGE
                + "\", algorithm=\"MD5\", response=\"";
        assertEquals("user: Alice Example\n", sServer.get(PAGE, "Authorization", header + response + "\"").text());
        assertEquals(401, sServer.get(PAGE, "Authorization", header + md5("wrong") + "\"").mStatus);
    }

    @Test
    public void theUsernameAndTokenCookiesLogIn() throws Exception
    {
        assertEquals("user: Alice Example\n", sServer.get(PAGE, "Cookie", "username=alice; token=alice-token").text());
        // A token that does not belong to the named user is refused.
        assertEquals(401, sServer.get(PAGE, "Cookie", "username=alice; token=bob-token").mStatus);
    }

    @Test
    public void readsAndWritesPastTheirLimitsAreRefused() throws Exception
    {
        // A password that itself contains a colon: the page greets this second user, so the pair
        // is split at its first colon only.
        String bob = basic("bob:bob:secret");
        // the page compiled first, so that two writes come within a second
        sServer.get(PAGE, "Authorization", basic("alice:alice-secret"));
        // Two POSTs in quick succession: the first passes and the second is over the write limit.
        assertEquals(200, sServer.post(PAGE, "", "Authorization", bob).mStatus);
        assertEquals(503, sServer.post(PAGE, "", "Authorization", bob).mStatus);
        // Ten GETs by this user are served, and the eleventh is refused with 503 and the
        // rate-limit text.
        for (int read = 0; read < 10; read++)
        {
            assertEquals("user: Bob Example\n", sServer.get(PAGE, "Authorization", bob).text());
        }
        WebappServer.Response refused = sServer.get(PAGE, "Authorization", bob);
        assertEquals(503, refused.mStatus);
        assertTrue(refused.text().contains("You have reached your rate limit"));
    }
}
