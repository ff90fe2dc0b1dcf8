package com.drasatia.servlet.nursery;

import com.drasatia.servlet.ApplicationBus;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import neo.nursery.BusException;

/**
 * Servlet bootstrapper which retrieves the object from the application bus based on the servlet
 * name and pass on all requests to that object.
 */
public class ServletBootstrapper implements Servlet {
	private Servlet mWrapped;

	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig pServletConfig) throws ServletException {
		// A failed bus lookup becomes a ServletException, so the container treats the servlet as
		// unavailable.
		try {
			// The servlet name doubles as the bus key; the bound object must implement Servlet, or
			// the cast throws.
			mWrapped = (Servlet)ApplicationBus.getApplicationBus(pServletConfig.getServletContext()).lookup(pServletConfig.getServletName());
			// The same config is passed on, so the wrapped servlet sees this servlet's name and
			// init parameters.
			mWrapped.init(pServletConfig);
		} catch (BusException e) {
			throw new ServletException(e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#getServletConfig()
	 */
	public ServletConfig getServletConfig() {
		// Returns whatever config the wrapped servlet kept from its own init.
		return mWrapped.getServletConfig();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void service(ServletRequest pServletRequest, ServletResponse pServletResponse) throws ServletException, IOException {
		mWrapped.service(pServletRequest, pServletResponse);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return mWrapped.getServletInfo();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#destroy()
	 */
	public void destroy() {
		mWrapped.destroy();
		// Cleared after destroy so the wrapped servlet can be collected; any later call would
		// throw.
		mWrapped = null;
	}
}
