/*
 * Calls BootstrapFilter's doFilter directly with Spring mock objects and a response whose output
 * stream records only whether it was closed. Each call builds a new filter with the given
 * sendServiceUnavailable value and gives it an InitialBootstrapper that has not bootstrapped. It
 * then sends one request carrying a single parameter with an empty value. The request the chain
 * recorded tells whether the filter passed the request on. A parameter named after the
 * InitialBootstrapper class passes; any other name is stopped.
 */
package com.drasatia.presentation.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import neo.xredsys.config.InitialBootstrapper;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Before the engine is bootstrapped, a request without the bootstrapper's token is stopped: with a
 * 503, or by closing the output stream when sendServiceUnavailable is off.
 */
public class BootstrapFilterTest {

    /**
     * Set only by the stream's close; only the test without sendServiceUnavailable reads it.
     */
    private boolean mClosed;

    /**
     * Every getOutputStream call returns a new stream that discards bytes, so the only trace it
     * leaves is mClosed.
     */
    private final MockHttpServletResponse mResponse = new MockHttpServletResponse() {
        @Override
        public ServletOutputStream getOutputStream() {
            return new ServletOutputStream() {
                public void write(int pByte) {
                }

                public void close() {
                    mClosed = true;
                }

                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener pListener) {
                }
            };
        }
    };

    private MockFilterChain filter(String pSendServiceUnavailable, String pParameter) throws Exception {
        BootstrapFilter filter = new BootstrapFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("sendServiceUnavailable", pSendServiceUnavailable);
        filter.init(config);
        // a bootstrapper of its own, not yet bootstrapped
        filter.mBootstrapper = new InitialBootstrapper();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The value is left empty; the tests vary only the parameter's name.
        request.addParameter(pParameter, "");
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, mResponse, chain);
        return chain;
    }

    @Test
    public void theTokenPasses() throws Exception {
        assertNotNull(filter("true", InitialBootstrapper.class.getName()).getRequest());
        assertEquals(200, mResponse.getStatus());
    }

    @Test
    public void otherRequestsGet503() throws Exception {
        // MockFilterChain keeps a null request when doFilter was never called on it, so null means
        // the filter stopped the request.
        assertNull(filter("true", "other").getRequest());
        assertEquals(503, mResponse.getStatus());
    }

    @Test
    public void otherRequestsGetAClosedStreamWithoutSendServiceUnavailable() throws Exception {
        assertNull(filter("false", "other").getRequest());
        // The status stays at the mock's default 200: with sendServiceUnavailable off, the stream
        // is closed instead of a 503 being sent.
        assertEquals(200, mResponse.getStatus());
        assertTrue(mClosed);
    }
}
