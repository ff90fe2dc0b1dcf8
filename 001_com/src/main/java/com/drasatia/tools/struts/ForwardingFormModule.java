package com.drasatia.tools.struts;

import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;

import neo.util.StringUtil;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.RequestUtils;

/**
 * Title: ForwardingFormModule Description: Resolves the success and error
 * forwards of a forwarding form.
 * 
 */

public class ForwardingFormModule {
    /**
     * Finds the href of the success link in the form, and returns this
     * as an ActionForward An ActionForward with href and redirect is returned
     * if href is found. Otherwise pMapping.findForward("success") is used.
     * 
     * @param pMapping
     *            Struts ActionMapping
     * @param pForm
     *            Struts ActionForm
     * @param pRequest
     *            HttpServletRequest
     */
    public ActionForward findSuccess(final ActionMapping pMapping,
            final ForwardingForm pForm,
            final HttpServletRequest pRequest) {
        if (pForm == null) {
            return pMapping.findForward("success");
        }
        if (StringUtil.isEmpty(pForm.getSuccessUrl())) {
            return pMapping.findForward("success");
        }
        final boolean redirect =
            pMapping.findForward("success") == null ? false : pMapping.findForward("success")
                                                                      .getRedirect();
        try {
            final String url =
                StringUtil.replaceString(pForm.getSuccessUrl(),
                                         RequestUtils.serverURL(pRequest)
                                                 + pRequest.getContextPath(),
                                         "");
            if (url.indexOf("://") != -1) {
                final ActionErrors errors = new ActionErrors();
                errors.add("error.success",
                           new ActionError("error.success",
                                           RequestUtils.serverURL(pRequest)
                                                   + pRequest.getContextPath(),
                                           pForm.getSuccessUrl()));
                pRequest.setAttribute("org.apache.struts.action.ERROR", errors);
                return findError(pMapping, pForm, pRequest);
            }
            return new ActionForward(url, redirect);
        } catch (final MalformedURLException pException) {
            System.out.println("Do something: " + pException);
            return new ActionForward(pForm.getSuccessUrl(), redirect);
        }
    }

    /**
     * Finds the href of the error link in the form, and returns this
     * as an ActionForward An ActionForward will always be returned. If no href
     * can be found the input link of the ActionMapping is used.
     * 
     * @param pMapping
     *            Struts ActionMapping
     * @param pForm
     *            Struts ActionForm
     * @param pRequest
     *            HttpServletRequest
     */
    public ActionForward findError(final ActionMapping pMapping,
            final ForwardingForm pForm,
            final HttpServletRequest pRequest) {
        if (StringUtil.isEmpty(pForm.getErrorUrl())) {
            return pMapping.getInputForward();
        }
        String url = pForm.getErrorUrl();
        if (pRequest != null) {
            try {
                url = StringUtil.replaceString(pForm.getErrorUrl(),
                                               RequestUtils.serverURL(pRequest)
                                                       + pRequest.getContextPath(),
                                               "");
            } catch (final MalformedURLException pException) {
                System.out.println("Do something: " + pException);
            }

        }
        if (url.indexOf("://") != -1) {
            return pMapping.getInputForward();
        }
        return new ActionForward(url);
    }
}
