package com.drasatia.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.GlobalBus;
import neo.util.ResourceThrottle;
import neo.util.stats.HitCollector;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Category;

/**
 * This JSP filter measures how long it takes to render the resource,
 * measured in milliseconds of wall clock.
 *
 * <pre>
 *   &lt;filter&gt;
 *     &lt;filter-name&gt;TimeFilter&lt;/filter-name&gt;
 *     &lt;filter-class&gt;com.drasatia.servlet.TimerFilter&lt;/filter-class&gt;
 *     &lt;init-param&gt;
 *       &lt;param-name&gt;collector&lt;/param-name&gt;
 *       &lt;param-value&gt;uri of collector&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 *   &lt;/filter&gt;
 *
 *   &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;TimeFilter&lt;/filter-name&gt;
 *     &lt;!-- the url-pattern will download only HTML parts of the
 *          layout, no layout elements included! (That will be
 *          handled by the layout element itself).
 *     --&gt;
 *     &lt;url-pattern&gt;/public/layout/*&lt;/url-pattern&gt;
 *   &lt;/filter-mapping&gt;
 * </pre>
 *
 * If the collector is not specified, no timings are collected.
 */
public class TimerFilter implements Filter {
	private static final String ACTIVE_CONNECTIONS_HEADER = "X-ECE-Active-Connections";

	private FilterConfig filterConfig = null;

	private HitCollector collector;

	private ResourceThrottle mThrottle;

	private boolean mActiveConnectionsHeader = false;

	private String token = "neo.servlet.TimerFilter.token";

	public static final Category LOGGER = Category.getInstance(TimerFilter.class);

	/**
         * @see javax.servlet.Filter#destroy()
         */
	public void destroy() {
		this.filterConfig = null;
	}

	/**
         * @param pConfig The filter config to set.
         */
	public void setFilterFonfig(final FilterConfig pConfig) {
		init(pConfig);
	}

	/**
         * @return Returns the filter config.
         */
	public FilterConfig getFilterFonfig() {
		return this.filterConfig;
	}

	/**
         * @see javax.servlet.Filter#init(FilterConfig)
         */
	@Override
	public void init(final FilterConfig pConfig) {
		filterConfig = pConfig;

		collector = (HitCollector)GlobalBus.lookupSafe(pConfig.getInitParameter("collector"));
		mActiveConnectionsHeader = BooleanUtils.toBoolean(pConfig.getInitParameter("activeConnectionsHeader"));

		if (pConfig.getInitParameter("token") != null) {
			token = pConfig.getInitParameter("token");
		}

		String throttleName = "/neo/io/services/JspThrottleService";

		if (pConfig.getInitParameter("throttle") != null) {
			throttleName = pConfig.getInitParameter("throttle");
		}

		mThrottle = (ResourceThrottle)GlobalBus.lookupSafe(throttleName);
	}

	/**
         * @see javax.servlet.Filter#doFilter(ServletRequest,ServletResponse,FilterChain)
         */
	@Override
	public void doFilter(final ServletRequest pRequest, final ServletResponse pResponse,
			final FilterChain pChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)pRequest;
		HttpServletResponse response = (HttpServletResponse)pResponse;
		boolean hasToken = request.getAttribute(token) != null;

		// nested, bootstrapper and html cache requests are neither timed nor throttled
		if (!hasToken) {
			if (request.getParameter("neo.xredsys.config.InitialBootstrapper") != null) {
				hasToken = true;
			}
			if (request.getParameter("htmlcache") != null) {
				hasToken = true;
			}
			request.setAttribute(token, token);
		}

		long before = System.currentTimeMillis();
		boolean success = false;

		if (hasToken) {
			pChain.doFilter(request, response);
		} else {
			Object handle = null;
			String description = request.getRequestURI();

			if (mThrottle != null) {
				handle = mThrottle.checkout(System.currentTimeMillis() + " " + description);
			}

			if (handle == null && mThrottle != null) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Throttling an incoming request: " + description);
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.info("The throttle is: " + mThrottle);
				}

				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, mThrottle.getOverloadMessage());
			} else {
				try {
					if (mActiveConnectionsHeader && mThrottle != null) {
						int activeConnections = mThrottle.getMaximumConcurrent() - mThrottle.getAvailableCapacity();
						response.setHeader(ACTIVE_CONNECTIONS_HEADER, String.valueOf(activeConnections));
					}

					pChain.doFilter(request, response);
					success = true;
				} finally {
					if (mThrottle != null) {
						mThrottle.checkin(handle);
					}
				}
			}
		}

		long after = System.currentTimeMillis();

		if (!hasToken && collector != null) {
			collector.hit(after - before, success);
		}
	}
}
