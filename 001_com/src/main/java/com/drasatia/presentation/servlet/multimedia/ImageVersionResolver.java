/*
 * Serves a binary that an earlier filter has put on the request, checking request attributes in a
 * fixed order. A stop flag ends processing, a resource path is included through a request
 * dispatcher, and a File is streamed directly. Only when none of these applies does the request go
 * on down the chain.
 */
package com.drasatia.presentation.servlet.multimedia;

import com.twelvemonkeys.servlet.GenericFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Serves a binary that an earlier filter has resolved and put on the request,
 * either as a resource path to include or as a file to stream. An earlier
 * filter can also stop the filter chain by setting the stop attribute.
 */
public class ImageVersionResolver extends GenericFilter {
	public static final String ATTRIB_RESOURCE = "com.drasatia.presentation.servlet.multimedia.ImageVersionResolver.RESOURCE";
	public static final String ATTRIB_FILE = "com.drasatia.presentation.servlet.multimedia.ImageVersionResolver.FILE";
	public static final String STOP_FILTER_CHAIN = "com.drasatia.presentation.servlet.multimedia.ImageVersionResolver.STOP";

	protected final Logger mLogger = Logger.getLogger(getClass());

	@Override
	protected void doFilterImpl(final ServletRequest pRequest, final ServletResponse pResponse,
			final FilterChain pChain) throws IOException, ServletException {

		Boolean stop = (Boolean) pRequest.getAttribute(STOP_FILTER_CHAIN);

		// Unboxing is safe here because null is checked first; only Boolean.TRUE stops the chain.
		if (stop != null && stop) {
			if (mLogger.isInfoEnabled()) {
				mLogger.info("Stopping filter chain");
			}
			
			return;
		}

		String resource = (String) pRequest.getAttribute(ATTRIB_RESOURCE);

		if (resource != null) {
			RequestDispatcher rd = getServletContext().getRequestDispatcher(resource);

			// If the context returns no dispatcher for the path, the code falls through to the
			// file attribute and then to the chain.
			if (rd != null) {
				rd.include(pRequest, pResponse);
				return;
			}
		}

		File file = (File) pRequest.getAttribute(ATTRIB_FILE);

		if (file != null) {
			HttpServletResponse response = (HttpServletResponse) pResponse;
			HttpServletRequest request = (HttpServletRequest) pRequest;
			// RFC 2616 - 14.7: Allow
			response.setHeader("Allow", "GET, OPTIONS");

			if ("OPTIONS".equals(request.getMethod())) {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentLength(0);
				return;
			} // generally we can handle only GET
			else if (!"GET".equals(request.getMethod())) {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}

			// Truncates to whole seconds to match HTTP date precision, e.g. 1234567 ms becomes
			// 1234000.
			long fileLastModified = (file.lastModified() / 1000) * 1000; // always zero mills
			response.setDateHeader("Last-Modified", fileLastModified);

			// RFC 2616 - 14.25: If-Modified-Since
			if (request.getDateHeader("If-Modified-Since") == fileLastModified) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			
			response.setStatus(HttpServletResponse.SC_OK);

			FileInputStream fis = new FileInputStream(file);

			try {
				IOUtils.copy(fis, pResponse.getOutputStream());
			} finally {
				IOUtils.closeQuietly(fis);
			}

			return;
		}

		// Reached only when no stop flag, usable resource or file was set.
		pChain.doFilter(pRequest, pResponse);
	}

}
