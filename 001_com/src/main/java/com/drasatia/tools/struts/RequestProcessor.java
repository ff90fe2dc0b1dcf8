/*
 * Extends the Struts request processor in two places. During validation, a form that implements
 * ForwardingForm gets its mapping wrapped in ActionMappingWrapper, so the input page shown on
 * validation errors comes from the form's error URL. On forward, a Processor looked up on the
 * application bus may handle the forward itself. Struts' own forward runs only when no processor
 * is found or the processor does not stop the request.
 */
package com.drasatia.tools.struts;

import com.drasatia.presentation.servlet.Processor;
import com.drasatia.servlet.ApplicationBus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.BusException;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.InvalidCancelException;
import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * Title: RequestProcessor Description: RequestProcessor forwards to Struts
 * actions or Drasatia Processors.
 * 
 */

public class RequestProcessor extends org.apache.struts.action.RequestProcessor {
    /**
     * Instance field, created for each processor object from its runtime class.
     */
    Logger mLogger = Logger.getLogger(getClass());

    public RequestProcessor() {
        super();
    }

    protected boolean processValidate(final HttpServletRequest pRequest,
            final HttpServletResponse pResponse,
            final ActionForm pForm,
            final ActionMapping pMapping) throws IOException,
            ServletException,
            InvalidCancelException {
        // The wrapper answers getInput and getInputForward through ForwardingFormModule.findError,
        // which falls back to the mapping's own input forward when the error URL is empty or
        // points outside this server and context.
        if (pForm instanceof ForwardingForm) {
            return super.processValidate(pRequest,
                                         pResponse,
                                         pForm,
                                         new ActionMappingWrapper(pMapping,
                                                                  pRequest,
                                                                  (ForwardingForm) pForm));
        }
        return super.processValidate(pRequest,
                                     pResponse,
                                     pForm,
                                     pMapping);
    }

    protected void doForward(final String pPath,
            HttpServletRequest pHttpServletRequest,
            final HttpServletResponse pHttpServletResponse)
            throws IOException,
            ServletException {
        // Unwraps multipart requests so that the attributes below are set on, and the forward
        // uses, the underlying request.
        if (pHttpServletRequest instanceof MultipartRequestWrapper) {
            mLogger.debug("Getting original request from " + "MultipartRequestWrapper.");
            pHttpServletRequest = ((MultipartRequestWrapper) pHttpServletRequest).getRequest();
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Requesting forward to path " + pPath);
        }
        Processor processor = null;
        // A failed lookup is only logged; processor stays null and the standard Struts forward is
        // used.
        try {
            processor =
                (Processor) ApplicationBus.getApplicationBus(getServletContext()).lookup("/com/drasatia/servlet/ForwardingProcessor");
        } catch (final BusException e) {
            mLogger.debug("Could not find \"/com/drasatia/servlet/" + "ForwardingProcessor\" in the Application Bus:" + e);
        }
        boolean abort = false;
        if (processor != null) {
            String contextPath = pPath;
            // Splits the forward path at the first '?'. For example, "/page.do?id=5" stores path
            // "/page.do" and query string "id=5", while "/page.do?" stores only the path and
            // leaves any earlier query-string attribute in place.
            if (pPath.indexOf("?") >= 0) {
                contextPath = pPath.substring(0, pPath.indexOf("?"));
                if (pPath.length() > pPath.indexOf("?") + 1) {
                    final String queryString =
                        pPath.substring(pPath.indexOf("?") + 1);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Setting query string to "
                                + queryString);
                    }
                    pHttpServletRequest.setAttribute("com.drasatia.context.queryString",
                                                     queryString);
                }
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Setting path to " + contextPath
                        + ".  Overriding previous value of "
                        + pHttpServletRequest.getAttribute("com.drasatia.context.path"));
            }
            pHttpServletRequest.setAttribute("com.drasatia.context.path",
                                             contextPath);
            // doBefore returning false means the processor has handled the request, so the Struts
            // forward is skipped.
            if (!processor.doBefore(getServletContext(), pHttpServletRequest, pHttpServletResponse)) {
                abort = true;
            }
        }
        if (abort) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Processors handled the request");
            }
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Processors didn't handle the request, "
                        + "revert to standard struts forwards");
            }
            super.doForward(pPath, pHttpServletRequest, pHttpServletResponse);
        }

    }

}
