package com.drasatia.presentation.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The statuses come from the init parameters; a defaultPubId that is not all digits is no default.
 * (The redirects themselves are tried against the webapp: webapp's RedirectServletTest.)
 */
public class RedirectServletTest {

    @Test
    public void theConfiguredStatusesAnswerAndABadDefaultPublicationIsNone() throws Exception {
        RedirectServlet servlet = new RedirectServlet();
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("defaultPubId", "-1");
        config.addInitParameter("notFound", "410");
        config.addInitParameter("serverError", "503");
        servlet.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/demo/eceRedirect");
        request.setParameter("source", "wire");
        request.setParameter("sourceId", "A-90");
        servlet.service(request, response);
        assertEquals(410, response.getStatus());

        request.setParameter("pubId", "91");
        response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertEquals(503, response.getStatus());
    }
}
