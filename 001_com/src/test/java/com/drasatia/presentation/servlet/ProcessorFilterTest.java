/*
 * Wires a CompositeProcessor of recording processors into ProcessorFilter. Each processor is built
 * on GenericProcessor to append its name to mRun and return a fixed continue flag. The filter
 * helper calls init and doFilter with mock objects and returns the chain, so a test can see both
 * the run order and whether the request reached the chain.
 */
package com.drasatia.presentation.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A CompositeProcessor runs its processors in the string order of their keys; one that returns
 * false ends the request before the filter chain.
 */
public class ProcessorFilterTest {

    private final List<String> mRun = new ArrayList<String>();

    /**
     * pContinue becomes the doBefore result: true lets processing go on, false means this
     * processor finished the request.
     */
    private Processor processor(final String pName, final boolean pContinue) {
        return new GenericProcessor() {
            @Override
            public boolean doBefore(ServletContext pContext, ServletRequest pRequest, ServletResponse pResponse) {
                mRun.add(pName);
                return pContinue;
            }
        };
    }

    private MockFilterChain filter(CompositeProcessor pProcessor) throws Exception {
        ProcessorFilter filter = new ProcessorFilter();
        filter.setProcessorImpl(pProcessor);
        filter.init(new MockFilterConfig());
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
        return chain;
    }

    @Test
    public void processorsRunInKeyOrderBeforeTheChain() throws Exception {
        CompositeProcessor processor = new CompositeProcessor();
        processor.addProcessor("9", processor("nine", true));
        // Keys compare as strings, so "10" sorts before "9" and ten runs first.
        processor.addProcessor("10", processor("ten", true));
        // The request reaching the chain is the mock itself, not a wrapper.
        assertEquals(MockHttpServletRequest.class, filter(processor).getRequest().getClass());
        assertEquals("[ten, nine]", mRun.toString());
    }

    @Test
    public void aProcessorReturningFalseEndsTheRequest() throws Exception {
        CompositeProcessor processor = new CompositeProcessor();
        processor.addProcessor("1", processor("done", false));
        processor.addProcessor("2", processor("never", true));
        // The first processor returns false, so the second never runs and the chain keeps a null
        // request.
        assertNull(filter(processor).getRequest());
        assertEquals("[done]", mRun.toString());
    }
}
