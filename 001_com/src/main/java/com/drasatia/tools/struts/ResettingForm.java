package com.drasatia.tools.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Title: ResettingForm Description: Form whose public reset methods the
 * ResettingFormModule invokes.
 * 
 */

public interface ResettingForm {
    /**
     * Returns true if the form may be reset for this request.
     */
    boolean allowReset(ActionMapping pMapping, HttpServletRequest pRequest);
}
