/*
 * Tests `AgreementUtil.checkForAgreementsAbort`, which returns true when the page must stop, on
 * sections loaded through `IOAPI`. The engine creates its own `Partner` from the test's
 * global-config, so the test talks to it only through static fields. `sAnswer` scripts what the
 * partner writes into its response, and `sRequest` records the request it was given. `reset`
 * clears both before each test. The checks then compare what the partner was shown and how its
 * answer changed the mock request, session and response.
 */
package neo.util.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.servlet.http.Cookie;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Section;
import neo.xredsys.content.agreement.AgreementConfig;
import neo.xredsys.content.agreement.AgreementPartner;
import neo.xredsys.content.agreement.AgreementRequest;
import neo.xredsys.content.agreement.AgreementResponse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * A page's agreement check against the sections and the <code>gold</code> partner of the test's
 * global-config: section 1 asks no agreement, 2 names none, 3 names an unknown one, 4 names
 * <code>gold extra words</code>.
 */
public class AgreementUtilTest {

    /** The engine plug-in the test's global-config names for <code>gold</code>. */
    public static class Partner implements AgreementPartner {

        /**
         * The last request the partner was given; null means it was never called.
         */
        static AgreementRequest sRequest;

        /**
         * What the partner writes into its response; `reset` makes it write nothing.
         */
        static Answer sAnswer;

        private AgreementConfig mAgreementConfig;

        public AgreementConfig getAgreementConfig() {
            return mAgreementConfig;
        }

        public void setAgreementConfig(AgreementConfig pAgreementConfig) {
            mAgreementConfig = pAgreementConfig;
        }

        public void service(AgreementRequest pRequest, AgreementResponse pResponse) throws Exception {
            sRequest = pRequest;
            sAnswer.answer(pResponse);
        }
    }

    /**
     * Works like a consumer of the response but may throw any exception, so a script can make the
     * partner fail.
     */
    interface Answer {
        void answer(AgreementResponse pResponse) throws Exception;
    }

    private final MockHttpServletRequest mRequest = new MockHttpServletRequest("GET", "/demo/members/index.jsp");

    /**
     * Not final because `assertAborts` replaces it, so each abort case checks a fresh response.
     */
    private MockHttpServletResponse mResponse = new MockHttpServletResponse();

    @Before
    public void reset() {
        Partner.sRequest = null;
        Partner.sAnswer = pResponse -> { };
    }

    @Test
    public void aSectionAskingNoAgreementPasses() throws Exception {
        // Sections 1 and 2 pass without the partner being called, and the status stays at its
        // default of 200.
        assertFalse(AgreementUtil.checkForAgreementsAbort(mRequest, mResponse, section(1)));
        assertFalse(AgreementUtil.checkForAgreementsAbort(mRequest, mResponse, section(2)));
        assertNull(Partner.sRequest);
        assertEquals(200, mResponse.getStatus());
    }

    @Test
    public void anUnknownAgreementGives500NamingItsFirstWord() throws Exception {
        // The page-context overload gives the same check through the context's request and
        // response.
        assertTrue(AgreementUtil.checkForAgreementsAbort(new MockPageContext(null, mRequest, mResponse), section(3)));
        assertEquals(500, mResponse.getStatus());
        // Section 3's agreement is unknown, and the error message names only its first word.
        assertEquals("Unsupported agreement type: platinum", mResponse.getErrorMessage());
    }

    @Test
    public void thePartnerSeesWhatItsConfigListsAndItsAnswerIsApplied() throws Exception {
        // With an `articleID` attribute of 7, the URL shown to the partner becomes the article's
        // URL, as checked below.
        mRequest.setRequestURI("/demo/article.jsp");
        mRequest.setAttribute("articleID", 7);
        mRequest.setCookies(new Cookie("member", "m"), new Cookie("other", "o"));
        mRequest.addHeader("X-Member", "h");
        mRequest.addHeader("X-Other", "o");
        // The Basic credentials are split at the first colon only, giving user `anna` and password
        // `pa:ss`.
        mRequest.addHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("anna:pa:ss".getBytes()));
        mRequest.setParameter("offer", "p");
        mRequest.setParameter("other", "o");
        mRequest.setAttribute("plan", "a");
        mRequest.getSession().setAttribute("subscriber", "s");
        mRequest.getSession().setAttribute("other", "o");
        // The answer sets one value of every kind the response can carry, so the checks below can
        // see that each is applied.
        Partner.sAnswer = pResponse -> {
            pResponse.setCookie("granted", "yes");
            pResponse.setHeader("X-Granted", "gold");
            pResponse.setRequestAttribute("level", "gold");
            pResponse.setSessionAttribute("paid", "true");
            pResponse.setStatus(203);
        };
        Section section = section(4);

        assertFalse(AgreementUtil.checkForAgreementsAbort(mRequest, mResponse, section));

        AgreementRequest seen = Partner.sRequest;
        // Of each kind, only the name listed in the `gold` configuration reaches the partner; the
        // `other` and `X-Other` entries are left out.
        assertEquals(Collections.singleton("member"), seen.getCookieNames());
        assertEquals("m", seen.getCookie("member"));
        assertEquals(Collections.singleton("X-Member"), seen.getHeaderNames());
        assertEquals("h", seen.getHeader("X-Member"));
        assertEquals(Collections.singleton("offer"), seen.getRequestParameterNames());
        assertEquals("p", seen.getRequestParameter("offer"));
        assertEquals(Collections.singleton("plan"), seen.getRequestAttributeNames());
        assertEquals("a", seen.getRequestAttribute("plan"));
        assertEquals(Collections.singleton("subscriber"), seen.getSessionAttributeNames());
        assertEquals("s", seen.getSessionAttribute("subscriber"));
        assertEquals("anna", seen.getUserName());
        assertEquals("pa:ss", seen.getCredentials());
        // The agreement text is what follows the first word `gold` in section 4.
        assertEquals("extra words", seen.getAgreementText());
        assertEquals("http://localhost/demo/article7.ece", seen.getUrl());
        assertSame(section, seen.getSection());

        // Everything the partner set is applied to the real response, request and session, status
        // 203 included, and the page is not aborted.
        assertEquals("yes", mResponse.getCookie("granted").getValue());
        assertEquals("gold", mResponse.getHeader("X-Granted"));
        assertEquals("gold", mRequest.getAttribute("level"));
        assertEquals("true", mRequest.getSession().getAttribute("paid"));
        assertEquals(203, mResponse.getStatus());
    }

    @Test
    public void itsErrorForwardRedirectOrRealmAbortsThePage() throws Exception {
        assertAborts(pResponse -> pResponse.setError(403));
        assertEquals(403, mResponse.getStatus());
        // Without an `articleID`, the URL is the request URI cut back to its directory:
        // `/demo/members/index.jsp` gives `/demo/members/`.
        assertEquals("http://localhost/demo/members/", Partner.sRequest.getUrl());
        assertAborts(pResponse -> pResponse.setForward("/join.jsp"));
        assertEquals("/join.jsp", mResponse.getForwardedUrl());
        assertAborts(pResponse -> pResponse.setRedirect("/join"));
        assertEquals("/join", mResponse.getRedirectedUrl());
        // A realm aborts with 401 and a Basic challenge naming that realm.
        assertAborts(pResponse -> pResponse.setBasicAuthenticationRealm("members"));
        assertEquals(401, mResponse.getStatus());
        assertEquals("Basic realm=\"members\"", mResponse.getHeader("Www-Authenticate"));
    }

    @Test
    public void aFailingPartnerAbortsAfterWhatItSetIsApplied() throws Exception {
        // The partner sets a cookie and then throws.
        assertAborts(pResponse -> {
            pResponse.setCookie("tried", "1");
            throw new IllegalStateException("agreement server down");
        });
        // The cookie set before the failure is still applied, no error status is sent, and the
        // check still aborts.
        assertEquals("1", mResponse.getCookie("tried").getValue());
        assertEquals(200, mResponse.getStatus());
    }

    private void assertAborts(Answer pAnswer) throws Exception {
        Partner.sAnswer = pAnswer;
        // A fresh response keeps the status, forward or redirect of the previous case from being
        // checked again.
        mResponse = new MockHttpServletResponse();
        assertTrue(AgreementUtil.checkForAgreementsAbort(mRequest, mResponse, section(4)));
    }

    /**
     * Sections come from the API's object loader and so from the test's global-config.
     */
    private static Section section(int pId) throws Exception {
        return IOAPI.getAPI().getObjectLoader().getSection(pId);
    }
}
