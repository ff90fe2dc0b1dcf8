/*
 * Struts form base that feeds SearchAction. Subclasses supply the search criteria through abstract
 * getters. Page length, page number and publication id are kept as strings in a parameters map,
 * which the action reads both for paging and to copy every entry into the search expression. Reset
 * goes through a shared ResettingFormModule, and allowReset returns false for navigate requests.
 * Date bounds default lazily to a window from one year back until tomorrow.
 */
package com.drasatia.search;

import com.drasatia.tools.struts.ForwardingForm;
import com.drasatia.tools.struts.ResettingForm;
import com.drasatia.tools.struts.ResettingFormModule;
import com.drasatia.tools.struts.ValidateForm;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * An {@link ActionForm} for Drasatia Content Engine Search engine.
 * 
 * 
 */
@SuppressWarnings("deprecation")
public abstract class SearchForm extends ValidateForm implements ForwardingForm, ResettingForm {
    
    /**
     * Defaults are strings because these values live in the parameters map and are parsed only
     * when read as ints.
     */
    private static final String DEFAULT_PAGE_NUMBER = "1";

    private static final String DEFAULT_PAGE_LENGTH = "10";
    
    /**
     * One module instance is shared by all forms of this class and its subclasses.
     */
    private static final ResettingFormModule module = new ResettingFormModule();
    
    /**
     * Name for parameter representing the result list page length
     */
    private static final String RESULTS_PR_PAGE = "resultsPrPage";
    /**
     * Name for parameter representing the result list page number
     */
    private static final String PAGE_NUMBER = "pageNo";
    /**
     * Name for parameter representing the current publication id
     */
    private static final String PUBLICATION_ID = "pubId";
    
    private Logger mLogger = Logger.getLogger(SearchForm.class);
    
    private String target;

    private String searchKey;
    
    private String searchEngineName;

    private Date startDate;
    
    private Date endDate;

    private String error;
    
    /**
     * Backs pageLength, pageNumber and publicationId under the keys resultsPrPage, pageNo and
     * pubId. SearchAction copies every entry into the expression.
     */
    private Map parameters = new HashMap();

    /**
     * Seeds page length "10" and page number "1" so a new form is pageable without request values.
     */
    public SearchForm() {
        initParameters();
    }
    
    
    /**
     * Delegates resetting of this form to the {@link ResettingFormModule}.
     */
    public final void reset(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Reset--> ActionMapping:" + pMapping + " HttpServletRequest:" + pRequest);
        }

        module.reset(pMapping, pRequest, this);
    }

    
    /**
     * Returns false only when the request's dispatch parameter, named by the mapping's parameter,
     * equals "navigate". Returns true for any other value, including an absent parameter.
     */
    @Override
    public boolean allowReset(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("AllowReset:" + !"navigate".equals(pRequest.getParameter(pMapping.getParameter())));
        }
        return !"navigate".equals(pRequest.getParameter(pMapping.getParameter()));
    }

    public String getPageLength() {
        return (String) getParameter(RESULTS_PR_PAGE);
    }

    public void setPageLength(String pPageLength) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting pageLength to:" + pPageLength);
        }
        setParameter(RESULTS_PR_PAGE, pPageLength);
    }
    
    /**
     * The error count is taken once before the first check and passed to each of the three checks.
     * The minimum value is 1.
     */
    public void validatePageLength(ActionErrors pActionErrors) {
        final String propertyName = "pageLength";
        final int numberOfErrors = pActionErrors.size();
        required(propertyName, getPageLength(), pActionErrors, numberOfErrors);
        integer(propertyName, getPageLength(), pActionErrors, numberOfErrors);
        minValue(propertyName, getPageLength(), pActionErrors, numberOfErrors, 1);
    }

    /**
     * Throws NumberFormatException for a null or non-numeric value; SearchAction calls this only
     * inside its try blocks.
     */
    protected int getPageLengthAsInt() {
        return Integer.parseInt(getPageLength());
    }


    public String getPageNumber() {
        return (String) getParameter(PAGE_NUMBER);
    }

    public void setPageNumber(String pPageNumber) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting pageNumber to:" + pPageNumber);
        }
        setParameter(PAGE_NUMBER, pPageNumber);
    }
    
    public void validatePageNumber(ActionErrors pActionErrors) {
        final String propertyName = "pageNumber";
        final int numberOfErrors = pActionErrors.size();
        required(propertyName, getPageNumber(), pActionErrors, numberOfErrors);
        integer(propertyName, getPageNumber(), pActionErrors, numberOfErrors);
        minValue(propertyName, getPageNumber(), pActionErrors, numberOfErrors, 1);
    }

    protected int getPageNumberhAsInt() {
        return Integer.parseInt(getPageNumber());
    }

    public void setSearchKey(String pSearchKey) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting searchKey to:" + pSearchKey);
        }
        this.searchKey = pSearchKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void resetSearchKey(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Resetting searchKey.");
        }
        setSearchKey(null);
    }

    /**
     * A null key throws NumberFormatException, which navigate records as an EXCEPTION error.
     */
    protected int getSearchKeyAsInt() {
        return Integer.parseInt(getSearchKey());
    }
    
    public String getSearchEngineName() {
        return searchEngineName;
    }
    
    public void setSearchEngineName(String pSearchEngineName) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting SearchEngineName to:" + pSearchEngineName);
        }
        this.searchEngineName = pSearchEngineName;
    }
    
    public void resetSearchEngineName(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Resetting searchEngineName.");
        }
        setSearchEngineName(null);
    }
    
    public String getPublicationId() {
        return (String) getParameter(PUBLICATION_ID);
    }

    public void setPublicationId(String pPublicationId) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting publicationId to:" + pPublicationId);
        }
        setParameter(PUBLICATION_ID, pPublicationId);
    }
    
    public void validatePublicationId(ActionErrors pActionErrors) {
        final String propertyName = "publicationId";
        final int numberOfErrors = pActionErrors.size();
        required(propertyName, getPublicationId(), pActionErrors, numberOfErrors);
        integer(propertyName, getPublicationId(), pActionErrors, numberOfErrors);
        minValue(propertyName, getPublicationId(), pActionErrors, numberOfErrors, 1);
    }


    protected int getPublicationIdAsInt() {
        return Integer.parseInt(getPublicationId());
    }

    
    protected abstract String getSearchExpression();

    /**
     * Computed once and kept: midnight on the same month and day one year back, so 14:30 on day D
     * of year Y gives 00:00:00 on day D of year Y-1. Calendar is lenient by default, so a 29
     * February start rolls to 1 March.
     */
    protected Date getFromDate() {
        if (startDate == null) {
            final Calendar cal = Calendar.getInstance();
            
            cal.set(cal.get(Calendar.YEAR) - 1, cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
            
            startDate = cal.getTime();
        }
        return startDate;
    }
    
    /**
     * Computed once and kept: the current hour and minute on the next day, with seconds and
     * milliseconds zeroed. 14:30:45 today gives 14:30:00.000 tomorrow, and the day overflows into
     * the next month at month end.
     */
    protected Date getToDate() {
        if (endDate == null) {
            final Calendar cal = Calendar.getInstance();
            
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) + 1, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);

            cal.set(Calendar.MILLISECOND, 0);
            
            endDate = cal.getTime();
        }
        return endDate;
    }

    protected abstract List getIncludeNodes();

    protected abstract List getExcludeNodes();
    
    protected abstract boolean getSearchSubNodes();

    protected abstract List getTypes();

    protected abstract List getStates();
    
    protected abstract boolean isLive();
    
    protected abstract String getSortExpression();
    
    protected abstract boolean getDescendingSort();
    
    protected final void setParameter(String pParameterName, Object pParameterValue) {
        parameters.put(pParameterName, pParameterValue);
    }
    
    protected final Object getParameter(String pParameterName) {
        return parameters.get(pParameterName);
    }
    
    protected final boolean containsParameter(String pParameterName) {
        return parameters.containsKey(pParameterName);
    }
    
    /**
     * Callers get a read-only view that still reflects later changes to the map.
     */
    protected final Map getParameters() {
        return Collections.unmodifiableMap(parameters);
    }
    
    /**
     * Initialize default values for parameters. <br>
     * Parameters:
     * <ul>
     * <li>resultsPrPage: {@value #DEFAULT_PAGE_LENGTH}</li>
     * <li>pageNo: {@value #DEFAULT_PAGE_NUMBER}</li>
     * </ul>
     * 
     */
    protected void initParameters() {
        setParameter(RESULTS_PR_PAGE, DEFAULT_PAGE_LENGTH);
        setParameter(PAGE_NUMBER, DEFAULT_PAGE_NUMBER);
    }
    
    /**
     * Clears all parameters and restores their default values.
     * 
     */
    public final void resetParameters(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Resetting paarameters.");
        }
        // Clearing first drops every entry, including pubId; initParameters then restores only the
        // page defaults.
        parameters.clear();
        initParameters();
    }
    
    protected abstract int getMaxSearchRows();
    
    @Override
    public String getErrorUrl() {
        return error;
    }
    
    @Override
    public void setErrorUrl(String pError) {
        error = pError;
    }

    public void resetErrorUrl(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Resetting errorUrl.");
        }
        setErrorUrl(null);
    }


    /**
     * SearchAction passes this form to the forwarding module, which resolves success from here and
     * error from getErrorUrl.
     */
    @Override
    public String getSuccessUrl() {
        return target;
    }


    @Override
    public void setSuccessUrl(String pTarget) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting successUrl to:" + pTarget);
        }
        this.target = pTarget;
    }
    
    public void resetTargetUrl(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Resetting TargetUrl.");
        }
        setSuccessUrl(null);
    }
}
