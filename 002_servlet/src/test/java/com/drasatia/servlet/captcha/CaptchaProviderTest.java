/*
 * Tests the captcha providers that a bus builds from the `captcha-config/` resource layer; each
 * test instance gets a new bus, destroyed after the test. For reCAPTCHA, an in-process HTTP server
 * answers `/verify`, and `sCalls` records each form it receives, decoded. For JCaptcha, the Struts
 * plug-in is initialised with `SumCaptchaService`, and `answer` computes the sum from a challenge.
 */
package com.drasatia.servlet.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.octo.captcha.CaptchaFactory;
import com.octo.captcha.engine.GenericCaptchaEngine;
import com.octo.captcha.module.struts.CaptchaServicePlugin;
import com.octo.captcha.service.CaptchaService;
import com.octo.captcha.service.multitype.GenericManageableCaptchaService;
import com.octo.captcha.text.math.MathCaptchaFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import neo.nursery.Bus;
import neo.nursery.BusFactory;
import neo.nursery.PropertyFileConfigurator;
import neo.nursery.ResourceDepot;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The captcha providers the bus makes (layer <code>captcha-config/</code>), checking answers with
 * the reCAPTCHA verify service and with the JCaptcha Struts plug-in's service.
 */
public class CaptchaProviderTest {

    /** The JCaptcha service the plug-in's configuration names: its challenges are sums. */
    public static class SumCaptchaService extends GenericManageableCaptchaService {
        public SumCaptchaService() {
            super(new GenericCaptchaEngine(new CaptchaFactory[] {new MathCaptchaFactory()}), 180, 100);
        }
    }

    /**
     * A local stand-in for the reCAPTCHA verify service. The library posts to its fixed verify URL;
     * the JVM's HTTP proxy setting sends that request here instead: "true" when the private key is
     * the site's and the response is the answer of the challenge, else "false" and the reason.
     */
    private static HttpServer sVerifyService;

    /**
     * Static because the server's handler is static; the reCAPTCHA test clears it before counting
     * calls.
     */
    private static final List<Map<String, String>> sCalls = new ArrayList<Map<String, String>>();

    private final ClassLoader mLoader = getClass().getClassLoader();

    /**
     * Field initialisers run for each test instance, so each test gets its own bus.
     */
    private final Bus mBus = BusFactory.createBus(
            new PropertyFileConfigurator(new ResourceDepot(mLoader, "captcha-config/")), null, mLoader, "captcha");

    @BeforeClass
    public static void startVerifyService() throws Exception {
        // Port 0 lets the system choose a free port, which the proxy property below reads back.
        sVerifyService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sVerifyService.createContext("/verify", pExchange -> {
            Map<String, String> form = new HashMap<String, String>();
            // The body is split into `name=value` pairs and each value is URL-decoded; a pair
            // without `=` would throw.
            for (String pair : new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                form.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
            }
            sCalls.add(form);
            // The private key is checked first, so a wrong key gives `invalid-site-private-key`
            // whatever the answer. Otherwise both the response `seven` and the challenge
            // `challenge-7` must match.
            String answer = !"secret".equals(form.get("privatekey")) ? "false\ninvalid-site-private-key"
                    : "seven".equals(form.get("response")) && "challenge-7".equals(form.get("challenge")) ? "true"
                    : "false\nincorrect-captcha-sol";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            pExchange.sendResponseHeaders(200, body.length);
            pExchange.getResponseBody().write(body);
            pExchange.close();
        });
        sVerifyService.start();
        // These proxy properties apply to the whole JVM, so `stopVerifyService` clears them again.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sVerifyService.getAddress().getPort()));
    }

    @AfterClass
    public static void stopVerifyService() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        sVerifyService.stop(0);
    }

    @After
    public void destroyBus() {
        BusFactory.destroyBus(mBus);
    }

    @Test
    public void reCaptchaChecksTheAnswerWithTheVerifyService() throws Exception {
        CaptchaProvider provider = ((CaptchaProviderFactory) mBus.lookup("/Factory")).getCaptchaProvider();
        // Cleared after the lookup, so only verify calls made in this test are counted.
        sCalls.clear();

        assertTrue(provider.checkCaptchaResponse(reCaptchaRequest("challenge-7", "seven")));
        // The remote IP is the mock request's default remote address, and the private key comes
        // from the bus configuration.
        assertEquals("{challenge=challenge-7, privatekey=secret, remoteip=127.0.0.1, response=seven}",
                new TreeMap<String, String>(sCalls.get(0)).toString());
        assertFalse(provider.checkCaptchaResponse(reCaptchaRequest("challenge-7", "eight")));
        // A wrong answer is still sent to the service, making two calls.
        assertEquals(2, sCalls.size());

        // A blank challenge or a missing response is refused without a call, so the count stays at
        // two.
        assertFalse(provider.checkCaptchaResponse(reCaptchaRequest(" ", "seven")));
        assertFalse(provider.checkCaptchaResponse(reCaptchaRequest("challenge-7", null)));
        assertEquals(2, sCalls.size());
    }

    @Test
    public void jCaptchaChecksTheAnswerWithTheStrutsPluginsService() throws Exception {
        CaptchaServicePlugin plugin = new CaptchaServicePlugin();
        plugin.setServiceClass(SumCaptchaService.class.getName());
        plugin.init(null, null);
        CaptchaProvider provider = (CaptchaProvider) mBus.lookup("/JCaptcha");
        CaptchaService service = plugin.getService();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The session id is the key under which the service keeps the challenge.
        String id = request.getSession().getId();

        String sum = (String) service.getChallengeForID(id);
        // With no `jcaptcha_response` parameter the check fails, and so does the sum plus one.
        assertFalse(provider.checkCaptchaResponse(request));
        request.setParameter("jcaptcha_response", String.valueOf(answer(sum) + 1));
        assertFalse(provider.checkCaptchaResponse(request));

        // A challenge is asked for again under the same id, and the right answer is computed from
        // that new challenge.
        request.setParameter("jcaptcha_response", String.valueOf(answer((String) service.getChallengeForID(id))));
        assertTrue(provider.checkCaptchaResponse(request));
    }

    private static MockHttpServletRequest reCaptchaRequest(String pChallenge, String pResponse) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("recaptcha_challenge_field", pChallenge);
        request.setParameter("recaptcha_response_field", pResponse);
        return request;
    }

    /** @param pSum such as <code>12+30</code> */
    private static int answer(String pSum) {
        // Splits at a literal `+`, escaped because `split` takes a regular expression, and trims
        // each term: ` 12 + 30 ` gives 42. A challenge without `+` would throw.
        String[] terms = pSum.split("\\+");
        return Integer.parseInt(terms[0].trim()) + Integer.parseInt(terms[1].trim());
    }
}
