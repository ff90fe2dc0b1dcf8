/*
 * Base for Struts actions that resolve their outcome through a ForwardingFormModule: subclasses
 * call findSuccess or findError, which delegate to the module using the form's success or error
 * URL.
 */
package com.drasatia.tools.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Title: ForwardAction Description: Superclass that all forward actions
 * inherit
 * 
 */

public abstract class ForwardAction extends Action {
    private final ForwardingFormModule forwardingFormModule;

    /**
     * The default constructor builds its own module; the other constructor lets a caller supply
     * one.
     */
    protected ForwardAction() {
        this(new ForwardingFormModule());
    }

    protected ForwardAction(final ForwardingFormModule pForwardingFormModule) {
        this.forwardingFormModule = pForwardingFormModule;
    }

    protected final ActionForward findSuccess(final ActionMapping pMapping,
            final ForwardingForm pForm,
            final HttpServletRequest pRequest) {
        return this.forwardingFormModule.findSuccess(pMapping,
                                                     pForm,
                                                     pRequest);
    }

    protected final ActionForward findError(final ActionMapping pMapping,
            final ForwardingForm pForm,
            final HttpServletRequest pRequest,
            final ActionMessages pErrors) {
        // Errors are stored on the request before the forward is resolved, so the page reached
        // through the error URL or the mapping's input forward can show them.
        saveErrors(pRequest, pErrors);
        return this.forwardingFormModule.findError(pMapping,
                                                   pForm,
                                                   pRequest);
    }
}
