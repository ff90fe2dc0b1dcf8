/*
 * Serves files packaged on the classpath under /META-INF/resources at the request's servlet path,
 * and passes the request down the chain when no such file exists. For example, servlet path
 * /js/app.js reads /META-INF/resources/js/app.js.
 */
package com.drasatia.servlet.filter;

import com.drasatia.servlet.GenericFilter;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public final class JarResourceFilter extends GenericFilter {

    @Override
    protected void doFilterImpl(
            final ServletRequest pRequest,
            final ServletResponse pResponse,
            final FilterChain pChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) pRequest;
        final String servletPath = request.getServletPath();
        // try-with-resources closes the stream after copying and simply skips the close when the
        // lookup returned null.
        try (final InputStream resource =
            getClass().getResourceAsStream("/META-INF/resources" +
                servletPath)) {
            if (resource == null) {
                pChain.doFilter(pRequest, pResponse);
            } else {
                // Only the bytes are copied; no content type or length is set here.
                IOUtils.copy(resource, pResponse.getOutputStream());
            }
        }
    }
}
