package com.drasatia.servlet;

import javax.servlet.ServletRequest;

/**
 * Thread local storage for the servlet request. Needed by RequestAttributeSetter
 * to get hold of the servlet request, to be able to set attributes on it. The
 * code setting request attributes is instantiated in XML configuration files. The scope
 * of these instances are below the request scope, so that they can get complex service
 * objects injected into them, but always must be preceeded by the RequestBusBootstrapper 
 * setting the ServletRequest in the ThreadLocal storage.
 *
 */
public class ThreadLocalServletRequest {

	// Thread local variable containing each thread's servlet request
	private static ThreadLocal<ServletRequest> sServletRequest = new ThreadLocal<ServletRequest>();

	/**
	 * Returns null on a thread where no request was set, or after requestDestroyed cleared it.
	 */
	public static ServletRequest getServletRequest() {
		return sServletRequest.get();
	}

	/**
	 * This is package-private, so only classes in this package can set or clear the request.
	 */
	static void setServletRequest(ServletRequest pServletRequest) {
		sServletRequest.set(pServletRequest);
	}

}
