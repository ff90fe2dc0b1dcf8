package com.drasatia.servlet.nursery;

import com.drasatia.servlet.ApplicationBus;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import neo.nursery.BusException;

/**
 * Servlet filters bootstrapper which retrieves the object from the application bus based on the
 * filter name and pass on all requests to that object.
 */
public class FilterBootstrapper implements Filter {
	private Filter mWrapped;

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public final void init(FilterConfig pFilterConfig) throws ServletException {
		// A failed bus lookup becomes a ServletException, so the container treats the filter as
		// not initialised.
		try {
			// The filter name doubles as the bus key; the bound object must implement Filter, or
			// the cast throws.
			mWrapped = (Filter)ApplicationBus.getApplicationBus(pFilterConfig.getServletContext()).lookup(pFilterConfig.getFilterName());
			// The same config is passed on, so the wrapped filter sees this filter's name and init
			// parameters.
			mWrapped.init(pFilterConfig);
		} catch (BusException e) {
			throw new ServletException(e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public final void doFilter(ServletRequest pServletRequest, ServletResponse pServletResponse, FilterChain pFilterChain) throws IOException, ServletException {
		mWrapped.doFilter(pServletRequest, pServletResponse, pFilterChain);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public final void destroy() {
		// Cleared after destroy so the wrapped filter can be collected; any later call would
		// throw.
		mWrapped.destroy();
		mWrapped = null;
	}
}
