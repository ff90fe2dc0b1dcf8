package com.drasatia.presentation.servlet;

import com.drasatia.servlet.GenericFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter that composes existing filters.  It runs the LooseFilterChain named by
 * the "chain" init parameter and then continues with the regular filter chain.
 */
public class CompositeFilter extends GenericFilter
{
    private static final String PARAM_CHAIN = "chain";
    /**
     * this filter's target configuration
     */
    private LooseFilterChain mTargetChain;

    public CompositeFilter()
    {
        // Asks the base filter to apply this filter only once per request.
        oncePerRequest = true;
    }

    public void init() throws ServletException
    {
        super.init();
        mTargetChain = lookupFromInitParameter(
                PARAM_CHAIN, LooseFilterChain.class);
        // Must run before the first request: it sets the context on each configured filter,
        // initializes it and adds it to the chain.
        mTargetChain.buildChain(getServletContext()); // finalize the LooseFilterChain
    }

    public void doFilterImpl(ServletRequest pServletRequest,
                             ServletResponse pServletResponse,
                             FilterChain pFilterChain) throws IOException, ServletException
    {
        mLogger.info("Applying the " + getInitParameter(PARAM_CHAIN) + " filter chain on " +
                     "the incoming request.  It has " + mTargetChain.getSize() + " filters " +
                     "configured.");
        // The target chain calls pFilterChain after its last filter, so the regular chain goes on
        // unless one of those filters stops.
        mTargetChain.filter(pServletRequest, pServletResponse, pFilterChain);
    }
}
