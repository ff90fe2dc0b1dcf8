/*
 * Runs a Processor's doBefore ahead of the rest of the filter chain and continues the chain only
 * when it returns true. The processor is either injected through setProcessorImpl before init, or
 * looked up by init on the bus by name. When no name is set, init falls back to the
 * StandardProcessor path, and a failed lookup fails init with a ServletException. If no processor
 * is present when a request arrives, HTTP responses get a 500, and any other response type causes
 * a ServletException.
 */
package com.drasatia.presentation.servlet;

import com.drasatia.servlet.GenericFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.BusException;

/**
 * A generic filter to run request processing.
 *
 * The Processor is either set directly or looked up by its processorName.  If no
 * name is given, the standard processor is used.
 */
public class ProcessorFilter extends GenericFilter
{
    private Processor mProcessorImpl;
    private String mProcessorName;

    public void init() throws ServletException
    {
        super.init();
        // An injected processor takes precedence, so the processor name is ignored when one is
        // already set.
        if (mProcessorImpl == null)
        {
            // A null name and an empty name both fall back to the default processor path.
            if (getProcessorName() == null || getProcessorName().length() == 0)
            {
                log("No processorName was specified, defaulting to StandardProcessor");
                setProcessorName("/com/drasatia/servlet/StandardProcessor");
            }
            try
            {
                mProcessorImpl = lookup(getProcessorName(), Processor.class);
            }
            catch (BusException e)
            {
                // Wrapping the BusException makes a bad processor name fail the filter's init
                // instead of surfacing later, during a request.
                throw new ServletException("Invalid processor " + getProcessorName(), e);
            }
        }
    }

    public void setProcessorImpl(Processor pProcessorImpl)
    {
        mProcessorImpl = pProcessorImpl;
    }

    public Processor getProcessorImpl()
    {
        return mProcessorImpl;
    }

    public void setProcessorName(String pProcessorName)
    {
        mProcessorName = pProcessorName;
    }

    public String getProcessorName()
    {
        return mProcessorName;
    }

    public void doFilterImpl(final ServletRequest pServletRequest,
                             final ServletResponse pServletResponse,
                             final FilterChain pFilterChain) throws IOException, ServletException
    {
        // Without a processor, the request is answered here and the rest of the chain never runs.
        if(mProcessorImpl == null)
        {
            // Only HTTP responses support sendError, so any other response type gets an exception
            // instead.
            if(!(pServletResponse instanceof HttpServletResponse))
            {
                throw new ServletException("ProcessorFilter (" + getFilterName() + ") was not configured with a valid Processor");
            }
            ((HttpServletResponse)pServletResponse).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                              "A ProcessorFilter (" + getFilterName() + ") was not configured with a valid Processor");
            return;
        }
        if(mLogger.isDebugEnabled())
        {
            mLogger.debug("Preprocessing for " + getFilterName());
        }
        // True means the processor left the request to the rest of the chain. False means it
        // produced the response itself, so the chain is skipped.
        if(mProcessorImpl.doBefore(getServletContext(), pServletRequest, pServletResponse))
        {
            // These debug calls need no guard, because their messages are constant strings and
            // cost no concatenation.
            mLogger.debug("Processor done, continuing with filter chain");
            pFilterChain.doFilter(pServletRequest, pServletResponse);
            mLogger.debug("Filter chain done and it completed the request");
        }
        else
        {
            mLogger.debug("Processor done and it completed the request");
        }
    }
}
