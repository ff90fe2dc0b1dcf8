package com.drasatia.tools.struts;

import org.apache.struts.action.ActionForm;

/**
 * Title: ForwardForm Description: Form bean holding the success and error
 * URLs to forward to.
 * 
 */

public abstract class ForwardForm extends ActionForm implements ForwardingForm {
    private String errorUrl;
    private String targetUrl;

    public ForwardForm() {
    }

    public String getErrorUrl() {
        return this.errorUrl;
    }

    public void setErrorUrl(final String pErrorUrl) {
        this.errorUrl = pErrorUrl;
    }

    public String getSuccessUrl() {
        return this.targetUrl;
    }

    public void setSuccessUrl(final String pTargetUrl) {
        this.targetUrl = pTargetUrl;
    }
}
