/*
 * Records which request URI is currently being processed in a Top instance and can serve a
 * plain-text report of Top's counts at one configured URI. For ordinary requests, a stack of URIs
 * kept in a request attribute tracks nested passes through the filter. Top is told the innermost
 * URI before the chain runs and the enclosing one afterwards. For the report URI, the chain is not
 * called; entries are sorted by count, largest first, and written as percentages.
 */
package com.drasatia.servlet;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.util.callinfo.Top;

import org.apache.log4j.NDC;

/**
 * Adds a simple "top" view of the invocations into a JSP page.
 */
public class TopFilter extends GenericFilter {
	/**
	 * Standard servlet attribute that holds the included resource's URI during an include; it is
	 * preferred over the request URI so nested includes are recorded under their own path.
	 */
	private static final String INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";

	private static final String FORWARD_REQUEST_URI =
			"javax.servlet.forward.request_uri";

	/**
	 * Padding source for right-aligning percentages to a width of seven characters.
	 */
	private static final char[] SPACES = "        ".toCharArray();

	private Top mTop;

	/** If non-null, this is the URI to print the list of files accessed. */
	private String mURI;

	/** The value of mURI without the path leading to it. */
	private String mRelativeURI;

	/**
	 * Request attribute holding the stack of URIs currently inside this filter for one request.
	 */
	static final String STACK_NAME = TopFilter.class.getName() + ".stack";

	/**
         * @see GenericFilter#init(FilterConfig)
         */
	@Override
	public void init(FilterConfig pConfig) throws ServletException {
		super.init(pConfig);

		if (pConfig.getInitParameter("shared-instance") != null) {
			// A shared Top lets several filter instances report into the same counts; if the
			// lookup yields null, a private Top is created below.
			mTop = lookupFromInitParameter("shared-instance", Top.class);
		}

		if (mTop == null) {
			mTop = new Top();
		}

		mURI = pConfig.getInitParameter("uri");

		if (mURI != null) {
			if (mURI.indexOf("/") == -1) {
				throw new ServletException("URI must start with a slash: " + mURI);
			}

			// Keeps the text after the last slash, for example "top.txt" from "/admin/top.txt", so
			// the Refresh header can use a relative URL.
			mRelativeURI = mURI.substring(mURI.lastIndexOf("/") + 1);

			if (mRelativeURI.length() == 0) {
				throw new ServletException("URI must denote a specific file, not a directory:"
						+ mURI);
			}
		}
	}

	/** 
         * @see GenericFilter#doFilterImpl(ServletRequest,ServletResponse,FilterChain)
         */
	protected void doFilterImpl(final ServletRequest pRequest,
			final ServletResponse pResponse, final FilterChain pChain)
					throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)pRequest;
		HttpServletResponse response = (HttpServletResponse)pResponse;

		/* Consider include as forward? */
		String requestURI =
				(String)pRequest.getAttribute(INCLUDE_REQUEST_URI);

		if (requestURI == null) {
			requestURI = request.getRequestURI();
		}

		// Matches only the exact path under the context, for example "/app" plus "/admin/top.txt";
		// query strings do not affect it.
		if (mURI != null && request.getRequestURI().equals(request.getContextPath() + mURI)) {
			mTop.start(request.getRequestURI());

			try {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("text/plain");

				if ("1".equals(request.getParameter("refresh"))) {
					response.setHeader("Refresh", "1;" + mRelativeURI + "?refresh=1");
				}

				Writer writer = response.getWriter();
				Map<String, Long> items = mTop.top();

				List<Map.Entry<String, Long>> sortedItems = new ArrayList<Map.Entry<String, Long>>(items.size());
				sortedItems.addAll(items.entrySet());

				Collections.sort(sortedItems, new Comparator<Map.Entry<String, Long>>() {
					@Override
					public int compare(Map.Entry<String, Long> pA, Map.Entry<String, Long> pB) {
						// Arguments are swapped to sort by descending value.
						return pB.getValue().compareTo(pA.getValue());
					}
				});

				NumberFormat format = new DecimalFormat("0.0");

				writer.write("# %TIME");
				writer.write("\t");
				writer.write("Path (tab separated)");
				writer.write("\r\n");

				for (Map.Entry<String, Long> path : sortedItems) {
					if (path.getKey() == null) {
						continue;
					}

					// Scales each count by 100/2000, so a count of 500 prints as "25.0".
					String percent = format.format(path.getValue() * 100f / 2000f);
					// For "25.0" (length 4), three spaces are written; at least one space always
					// separates entries, even for long values.
					writer.write(SPACES, 0, Math.max(1,  7 - percent.length()));
					writer.write(percent);
					writer.write("\t");
					writer.write(path.getKey());
					writer.write("\r\n");
				}
			} finally {
				// Clears Top's current URI even if writing the report fails.
				mTop.start(null);
			}

			return;
		}

		@SuppressWarnings("unchecked") List<String> stack = (List<String>)request.getAttribute(STACK_NAME);

		if (stack == null) {
			stack = new ArrayList<String>();
			request.setAttribute(STACK_NAME, stack);
		}

		// Pushed before Top and the NDC are updated so the finally block can restore the enclosing
		// URI.
		stack.add(requestURI);

		mTop.start(requestURI);

		// Adds the URI to log4j's nested diagnostic context for log lines written while the chain
		// runs; it is popped in the finally block.
		NDC.push(requestURI);

		try {
			pChain.doFilter(pRequest, pResponse);
		} finally {
			NDC.pop();

			stack.remove(stack.size() - 1);

			// An empty stack means the outermost pass has returned, so Top is told nothing is
			// running; otherwise the enclosing include's URI becomes current again.
			if (stack.size() == 0) {
				mTop.start(null);
			} else {
				mTop.start(stack.get(stack.size() - 1));
			}
		}
	}
}
