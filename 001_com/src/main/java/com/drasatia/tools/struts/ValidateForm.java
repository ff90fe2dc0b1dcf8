package com.drasatia.tools.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Title: ValidateForm Description: Form bean base class with helpers for
 * validating property values.
 * 
 */

public abstract class ValidateForm extends ActionForm implements
        ValidatingForm {
    private static Category LOGGER =
        Category.getInstance(ValidateForm.class);
    private ValidatingFormModule validatingFormModule = new ValidatingFormModule();

    /**
     * Validate the properties that have been set from this HTTP request.
     * 
     * @param pMapping
     *            The mapping used to select this instance
     * @param pRequest
     *            The servlet request we are processing
     * @return ActionErrors containing a set of ActionError objects whose keys
     *         are the message bundle keys to be looked up, and any corresponding
     *         replacement parameters.
     */
    public final ActionErrors validate(final ActionMapping pMapping,
            final HttpServletRequest pRequest) {
        return this.validatingFormModule.validate(pMapping, pRequest, this);
    }

    protected final void addError(final ActionErrors pActionErrors,
            final String pPropertyName,
            final String pErrorKey) {
        pActionErrors.add(pPropertyName,
                          new ActionError(pErrorKey, pPropertyName));
    }

    protected final void addError(final ActionErrors pActionErrors,
            final String pPropertyName,
            final String pErrorKey,
            final Object pSecondValue) {
        pActionErrors.add(pPropertyName,
                          new ActionError(pErrorKey,
                                          pPropertyName,
                                          pSecondValue));
    }

    protected final void addError(final ActionErrors pActionErrors,
            final String pPropertyName,
            final String pErrorKey,
            final Object pSecondValue,
            final Object pThirdValue) {
        pActionErrors.add(pPropertyName,
                          new ActionError(pErrorKey,
                                          pPropertyName,
                                          pSecondValue,
                                          pThirdValue));
    }

    /**
     * Check if the propertyValue is an integer value.
     * 
     * @param pPropertyName
     *            The name affected by the error
     * @param pPropertyValue
     *            The property to be checked
     * @param pActionErrors
     *            The ActionErrors to which errors are added
     * @param pNumberOfErrors
     *            The current number of errors. The error is only added if this
     *            number equals the size of the ActionErrors.
     */
    protected void integer(final String pPropertyName,
            final String pPropertyValue,
            final ActionErrors pActionErrors,
            final int pNumberOfErrors) {
        if (pNumberOfErrors == pActionErrors.size()) {
            if (!GenericValidator.isInt(pPropertyValue)) {
                addError(pActionErrors,
                         pPropertyName,
                         "errors.integer");
            }
        }
    }

    /**
     * Check if the propertyValue is a non-blank value.
     * 
     * @param pPropertyName
     *            The name affected by the error
     * @param pPropertyValue
     *            The property to be checked
     * @param pActionErrors
     *            The ActionErrors to which errors are added
     * @param pNumberOfErrors
     *            The current number of errors. The error is only added if this
     *            number equals the size of the ActionErrors.
     */
    protected void required(final String pPropertyName,
            final String pPropertyValue,
            final ActionErrors pActionErrors,
            final int pNumberOfErrors) {
        if (pNumberOfErrors == pActionErrors.size()) {
            if (GenericValidator.isBlankOrNull(pPropertyValue)) {
                addError(pActionErrors,
                         pPropertyName,
                         "errors.required");
            }
        }
    }

    /**
     * Check if the propertyValue is in a min value range.
     * 
     * @param pPropertyName
     *            The name affected by the error
     * @param pPropertyValue
     *            The property to be checked
     * @param pActionErrors
     *            The ActionErrors to which errors are added
     * @param pNumberOfErrors
     *            The current number of errors. The error is only added if this
     *            number equals the size of the ActionErrors.
     * @param pMinValue
     *            The affected range's minimum value.
     */
    protected void minValue(final String pPropertyName,
            final String pPropertyValue,
            final ActionErrors pActionErrors,
            final int pNumberOfErrors,
            final int pMinValue) {
        if (pNumberOfErrors == pActionErrors.size()) {
            if (!GenericValidator.isInRange(Integer.parseInt(pPropertyValue),
                                            pMinValue,
                                            Integer.MAX_VALUE)) {
                addError(pActionErrors,
                         pPropertyName,
                         "errors.minvalue",
                         new Integer(pMinValue));
            }
        }
    }

    /**
     * Check if the propertyValue is in a range.
     * 
     * @param pPropertyName
     *            The name affected by the error
     * @param pPropertyValue
     *            The property to be checked
     * @param pActionErrors
     *            The ActionErrors to which errors are added
     * @param pNumberOfErrors
     *            The current number of errors. The error is only added if this
     *            number equals the size of the ActionErrors.
     * @param pMinValue
     *            The affected range's minimum value.
     * @param pMaxValue
     *            The affected range's maximum value.
     */
    protected void range(final String pPropertyName,
            final String pPropertyValue,
            final ActionErrors pActionErrors,
            final int pNumberOfErrors,
            final int pMinValue,
            final int pMaxValue) {
        if (pNumberOfErrors == pActionErrors.size()) {
            if (!GenericValidator.isInRange(Integer.parseInt(pPropertyValue),
                                            pMinValue,
                                            pMaxValue)) {
                addError(pActionErrors,
                         pPropertyName,
                         "errors.range",
                         new Integer(pMinValue),
                         new Integer(pMaxValue));
            }
        }
    }

}
