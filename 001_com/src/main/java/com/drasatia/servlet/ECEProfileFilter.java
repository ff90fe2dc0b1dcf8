package com.drasatia.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import neo.util.servlet.RequestInfo;

/**
 * A LOG-filter which makes use of the statistical gathering system in the
 * ECE-core.
 * 
 */
public class ECEProfileFilter extends GenericFilter {

    /**
     * The name of the INCLUDE request_uri attribute.
     */
    private static final String INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";

    protected void doFilterImpl(final ServletRequest pRequest, final ServletResponse pResponse,
            final FilterChain pChain) throws IOException, ServletException {

        // During an include the container puts the included URI in this attribute, while
        // getRequestURI still returns the outer request's URI.
        String requestURI = (String) pRequest.getAttribute(INCLUDE_REQUEST_URI);
        if (requestURI == null) {
            requestURI = ((HttpServletRequest) pRequest).getRequestURI();
        }

        // The level returned here must be handed back unchanged to callStopped.
        int level = RequestInfo.callStarted(getServletContext(), pRequest, requestURI);

        boolean completed = false;
        try {
            pChain.doFilter(pRequest, pResponse);
            completed = true;
        } finally {
            // A deeper call whose chain throws is left open: the call around it counts it as
            // aborted when it stops. The top call of the request, level 2, has none around it.
            if (completed || level == 2) {
                RequestInfo.callStopped(getServletContext(), pRequest, level);
            }
        }

    }

}
