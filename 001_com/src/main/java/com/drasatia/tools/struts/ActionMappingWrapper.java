package com.drasatia.tools.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ExceptionConfig;
import org.apache.struts.config.ForwardConfig;

/**
 * Wraps an ActionMapping and resolves the input forward through the
 * forwarding form's error URL.
 * 
 */

public class ActionMappingWrapper extends ActionMapping {
    private final HttpServletRequest httpServletRequest;
    private final ForwardingFormModule forwardingFormModule;
    private final ForwardingForm forwardingForm;
    private final ActionMapping actionMapping;

    public ActionMappingWrapper(final ActionMapping pActionMapping,
            final HttpServletRequest pHttpServletRequest,
            final ForwardingForm pForwardingForm) {
        this(pActionMapping,
             pForwardingForm,
             pHttpServletRequest,
             new ForwardingFormModule());
    }

    public ActionMappingWrapper(final ActionMapping pActionMapping,
            final ForwardingForm pForwardingForm,
            final HttpServletRequest pHttpServletRequest,
            final ForwardingFormModule pForwardingFormModule) {
        this.actionMapping = pActionMapping;
        this.forwardingForm = pForwardingForm;
        this.httpServletRequest = pHttpServletRequest;
        this.forwardingFormModule = pForwardingFormModule;
    }

    /**
     * Adds an exception config instance to the set associated with this
     * instance.
     * 
     * @param pConfig Exception configuration to be added
     */
    public void addExceptionConfig(final ExceptionConfig pConfig) {
        getActionMapping().addExceptionConfig(pConfig);
    }

    /**
     * Adds the specified forward configuration instance to the set associated
     * with this mapping.
     * 
     * @param pConfig The forward configuration to be added
     */
    public void addForwardConfig(final ForwardConfig pConfig) {
        getActionMapping().addForwardConfig(pConfig);
    }

    /**
     * Compare the wrapped <code>ActionMapping</code> with the given object
     * and return <code>true</code> if they are equal.
     * 
     * @param pObj
     *            Object to compare
     */
    public boolean equals(final Object pObj) {
        return getActionMapping().equals(pObj);
    }

    /**
     * Return the <code>ExceptionConfig</code> object associated with the
     * specified type (if any).
     * 
     * @param pType The Exception type for which to return a configuration
     */
    public ExceptionConfig findException(final Class pType) {
        return getActionMapping().findException(pType);
    }

    /**
     * Return the local <code>ExceptionConfig</code> object associated with
     * the specified key (if any).
     * 
     * @param pType The exception key for which to return a configuration
     */
    public ExceptionConfig findExceptionConfig(final String pType) {
        return getActionMapping().findExceptionConfig(pType);
    }

    /**
     * Return the set of local <code>ExceptionConfig</code> instances
     * associated with this mapping, if any; otherwise return a zero-length
     * array.
     */
    public ExceptionConfig[] findExceptionConfigs() {
        return getActionMapping().findExceptionConfigs();
    }

    /**
     * Return the <code>ActionForward</code> object associated with the
     * specified name (if any).
     * 
     * @param pName Name of the forward to find
     */
    public ActionForward findForward(final String pName) {
        return getActionMapping().findForward(pName);
    }

    /**
     * Return the specified <code>ForwardConfig</code> object associated with
     * this instance (if any).
     * 
     * @param pName Name of the forward configuration to be returned
     */
    public ForwardConfig findForwardConfig(final String pName) {
        return getActionMapping().findForwardConfig(pName);
    }

    /**
     * Return the set of forward configuration objects associated with this
     * instance.
     */
    public ForwardConfig[] findForwardConfigs() {
        return getActionMapping().findForwardConfigs();
    }

    /**
     * Return the set of forward names for this mapping, if any; otherwise
     * return a zero-length array.
     */
    public String[] findForwards() {
        return getActionMapping().findForwards();
    }

    /**
     * Freeze the configuration of this component
     */
    public void freeze() {
        getActionMapping().freeze();
    }

    /**
     * Return the attribute name.
     */
    public String getAttribute() {
        return getActionMapping().getAttribute();
    }

    /**
     * Return the default forward.
     */
    public String getForward() {
        return getActionMapping().getForward();
    }

    /**
     * Return the default include.
     */
    public String getInclude() {
        return getActionMapping().getInclude();
    }

    /**
     * Return the input resource.
     */
    public String getInput() {
        return getInputForward().getPath();
    }

    /**
     * Return the actionForward with the input resource.
     */
    public ActionForward getInputForward() {
        return getForwardingFormModule().findError(getActionMapping(),
                                                   getForwardingForm(),
                                                   getHttpServletRequest());
    }

    /**
     * @returns the name of the class implementing multipart request handling
     *          for this mapping.
     */
    public String getMultipartClass() {
        return getActionMapping().getMultipartClass();
    }

    /**
     * Return the form bean name.
     */
    public String getName() {
        return getActionMapping().getName();
    }

    /**
     * Return the parameter.
     */
    public String getParameter() {
        return getActionMapping().getParameter();
    }

    /**
     * Return the context-relative path of our submitted request.
     */
    public String getPath() {
        return getActionMapping().getPath();
    }

    /**
     * @returns the base mapping to be used for this ActionMapping.
     */
    public String getPrefix() {
        return getActionMapping().getPrefix();
    }

    /**
     * Get a list of user roles associated with this action mapping. If there
     * are no users roles, a zero length array is returned.
     */
    public String[] getRoleNames() {
        return getActionMapping().getRoleNames();
    }

    /**
     * Extract the user roles for this action mapping.
     */
    public String getRoles() {
        return getActionMapping().getRoles();
    }

    /**
     * Return the request scope.
     */
    public String getScope() {
        return getActionMapping().getScope();
    }

    /**
     * @returns the base to be used for this ActionMapping.
     */
    public String getSuffix() {
        return getActionMapping().getSuffix();
    }

    /**
     * Return the type of this action other null if there is none.
     */
    public String getType() {
        return getActionMapping().getType();
    }

    /**
     * Return true if unknown is true.
     */
    public boolean getUnknown() {
        return getActionMapping().getUnknown();
    }

    /**
     * Return true if a form validator is associated with the form
     */
    public boolean getValidate() {
        return getActionMapping().getValidate();
    }

    /**
     * Return a hash code based on this mapping
     */
    public int hashCode() {
        return getActionMapping().hashCode();
    }

    /**
     * Removes the specified exception configuration instance from the set
     * associated with this instance.
     * 
     * @param pConfig The exception configuration to be removed
     */
    public void removeExceptionConfig(final ExceptionConfig pConfig) {
        getActionMapping().removeExceptionConfig(pConfig);
    }

    /**
     * Removes the specified forward configuration instance from the set
     * associated with this mapping.
     * 
     * @param pConfig
     *            The forward configuration to be removed
     */
    public void removeForwardConfig(final ForwardConfig pConfig) {
        getActionMapping().removeForwardConfig(pConfig);
    }

    /**
     * Set the attribute name.
     * 
     * @param pAttribute
     *            The new attribute name.
     */
    public void setAttribute(final String pAttribute) {
        getActionMapping().setAttribute(pAttribute);
    }

    /**
     * Set the default forward.
     * 
     * @param pForward
     *            The default forward.
     */
    public void setForward(final String pForward) {
        getActionMapping().setForward(pForward);
    }

    /**
     * Set the default include.
     * 
     * @param pInclude
     *            The default include.
     */
    public void setInclude(final String pInclude) {
        getActionMapping().setInclude(pInclude);
    }

    /**
     * Set the input resource.
     * 
     * @param pInput
     *            The input resource.
     */
    public void setInput(final String pInput) {
        getActionMapping().setInput(pInput);
    }

    /**
     * Set a multipart handling class for this mapping.
     * 
     * @param pMultipartClass
     *            fully qualfied class name to be used
     */
    public void setMultipartClass(final String pMultipartClass) {
        getActionMapping().setMultipartClass(pMultipartClass);
    }

    /**
     * Set the form bean name.
     * 
     * @param pName
     *            The new form bean name.
     */
    public void setName(final String pName) {
        getActionMapping().setName(pName);
    }

    /**
     * Set the parameter.
     * 
     * @param pParameter
     *            The new parameter.
     */
    public void setParameter(final String pParameter) {
        getActionMapping().setParameter(pParameter);
    }

    /**
     * Set the context-relative path of our submitted request.
     * 
     * @param pPath
     *            The new context-relative path.
     */
    public void setPath(final String pPath) {
        getActionMapping().setPath(pPath);
    }

    /**
     * Set the base mapping to be used for this ActionMapping.
     * 
     * @param prefix
     *            base to be used for this ActionMapping.
     */
    public void setPrefix(final String prefix) {
        getActionMapping().setPrefix(prefix);
    }

    /**
     * Inject the security role name for this mapping.
     * 
     * @param pRoles
     *            Security role both required and acceptable
     */
    public void setRoles(final String pRoles) {
        getActionMapping().setRoles(pRoles);
    }

    /**
     * Set the request scope.
     * 
     * @param pScope
     *            The new request scope.
     */
    public void setScope(final String pScope) {
        getActionMapping().setScope(pScope);
    }

    /**
     * Set the base to be used for this ActionMapping.
     * 
     * @param pSuffix
     *            to be used for this ActionMapping.
     */
    public void setSuffix(final String pSuffix) {
        getActionMapping().setSuffix(pSuffix);
    }

    /**
     * Set the type associated with this action mapping.
     * 
     * @param pType
     */
    public void setType(final String pType) {
        getActionMapping().setType(pType);
    }

    /**
     * Set true if this action associated with this mapping is unknown. Unknown
     * means that the action couldn't not be instantiated.
     * 
     * @param pUnknown
     *            The new unknown value.
     */
    public void setUnknown(final boolean pUnknown) {
        getActionMapping().setUnknown(pUnknown);
    }

    /**
     * Set whether a form validator is associated with the form
     * 
     * @param pValidate
     *            The new validate flag.
     */
    public void setValidate(final boolean pValidate) {
        getActionMapping().setValidate(pValidate);
    }

    /** Render a String representation of this object. */
    public String toString() {
        return getActionMapping().toString();
    }

    private ActionMapping getActionMapping() {
        return actionMapping;
    }

    private ForwardingFormModule getForwardingFormModule() {
        return forwardingFormModule;
    }

    private ForwardingForm getForwardingForm() {
        return forwardingForm;
    }

    private HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }
}
