package com.drasatia.tools.struts;

/**
 * Title: ForwardingForm Description: Form holding the success and error
 * URLs to forward to.
 * 
 */

public interface ForwardingForm {
    /**
     * Returns the URL to forward to on errors; empty means the mapping's input.
     */
    String getErrorUrl();

    void setErrorUrl(String pErrorUrl);

    /**
     * Returns the URL to forward to on success; empty means the mapping's
     * "success" forward.
     */
    String getSuccessUrl();

    void setSuccessUrl(String pSuccessUrl);
}
