/*
 * Registers two recording filters through FilterChainConfigBuilder, builds the LooseFilterChain
 * against a MockServletContext, then runs requests through filter, forward and include. Each
 * filter reads its own label init parameter and appends it to mRun before passing on. mRun
 * therefore shows both the run order and that each filter received its own configuration. Keys
 * compare as strings: "10" sorts before "2", so the filter added second runs first.
 */
package com.drasatia.presentation.servlet;

import static org.junit.Assert.assertEquals;

import com.drasatia.presentation.servlet.LooseFilterChain.FilterChainConfigBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockRequestDispatcher;
import org.springframework.mock.web.MockServletContext;

/**
 * The configured filters run in the string order of their keys, each with its own init
 * parameters, then the chain, a forward or an include.
 */
public class LooseFilterChainTest {

    private final List<String> mRun = new ArrayList<String>();

    private final LooseFilterChain mChain = new LooseFilterChain();

    private final MockHttpServletResponse mResponse = new MockHttpServletResponse();

    /**
     * Labels each filter with its name plus -param, so a wrong or shared config would show up as a
     * wrong label in mRun.
     */
    private void add(String pKey, String pName) {
        FilterChainConfigBuilder builder = new FilterChainConfigBuilder();
        builder.setFilterName(pName);
        builder.addInitParameter("label", pName + "-param");
        builder.setFilter(new Filter() {
            private String mLabel;

            public void init(FilterConfig pConfig) {
                mLabel = pConfig.getInitParameter("label");
            }

            public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain)
                    throws IOException, javax.servlet.ServletException {
                mRun.add(mLabel);
                pChain.doFilter(pRequest, pResponse);
            }

            public void destroy() {
            }
        });
        mChain.addConfig(pKey, builder);
    }

    @Before
    public void buildChain() throws Exception {
        add("2", "second");
        add("10", "first");
        // Built once per test, after both configs are added; the tests only run the finished
        // chain.
        mChain.buildChain(new MockServletContext());
    }

    @Test
    public void filtersRunInKeyOrderThenTheChain() throws Exception {
        MockFilterChain last = new MockFilterChain();
        mChain.filter(new MockHttpServletRequest(), mResponse, last);
        assertEquals("[first-param, second-param]", mRun.toString());
        // The chain's last element receives the very response object passed in, so the filters
        // passed it through unwrapped.
        assertEquals(mResponse, last.getResponse());
    }

    @Test
    public void forwardAndIncludeComeAfterTheFilters() throws Exception {
        mChain.forward(new MockHttpServletRequest(), mResponse, new MockRequestDispatcher("/forwarded.jsp"));
        assertEquals("/forwarded.jsp", mResponse.getForwardedUrl());
        mChain.include(new MockHttpServletRequest(), mResponse, new MockRequestDispatcher("/included.jsp"));
        assertEquals("/included.jsp", mResponse.getIncludedUrl());
        // mRun is not cleared between the two calls, so the labels show the filters ran once
        // before the forward and once before the include, in the same order each time.
        assertEquals("[first-param, second-param, first-param, second-param]", mRun.toString());
    }
}
