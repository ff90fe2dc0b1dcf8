/*
 * Supplies a single free-text search string as the search expression and requires it to be
 * non-blank when validated. The start date is either the inherited one-year-back default or the
 * epoch, depending on the search12months flag.
 */
package com.drasatia.search;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import neo.util.StringUtil;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Category;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * An {@link ActionForm} for Drasatia Content Engine Simple Search engine.
 * 
 * 
 */
public class SimpleSearchForm extends ArticleSearchForm {
    
    private static Category LOGGER = Category.getInstance(SimpleSearchForm.class);
    
    private static final String DEFAULT_SEARCH_STRING = "";
    
    /**
     * The epoch, used as an open lower bound when the one-year limit is off.
     */
    private static final Date DEFAULT_FOREVER_DATE = new Date(0);
    
    private String searchString = DEFAULT_SEARCH_STRING;

    /**
     * Held as a string and read through StringUtil.getBoolean, so the default "false" searches
     * from the epoch.
     */
    private String search12months = "false";
    
    @Override
    protected String getSearchExpression() {
        return getSearchString();
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String pSearchString) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting searchString to:'" + pSearchString + "'");
        }
            
        this.searchString = pSearchString;
    }

    public void resetSearchString(ActionMapping pMapping, HttpServletRequest pRequest) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting searchString.");
        }
        setSearchString(DEFAULT_SEARCH_STRING);
    }
    
    /**
     * A null, empty or whitespace-only string adds errors.required against searchString.
     */
    public void validateSearchString(ActionErrors pActionErrors) {
        final String propertyName = "searchString";
        if (GenericValidator.isBlankOrNull(getSearchString())) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Error when validating searchString");
            }
            addError(pActionErrors, propertyName, "errors.required");
        }
    }

    /**
     * Only when StringUtil.getBoolean treats search12months as true does the inherited cached
     * one-year-back date apply. Otherwise the epoch is returned, giving no lower bound in
     * practice.
     */
    @Override
    protected Date getFromDate() {
        if (StringUtil.getBoolean(getSearch12months())) {
            return super.getFromDate();
        } else {
            return DEFAULT_FOREVER_DATE;
        }
    }
    
    /**
     * @param pSearch12months the search12months to set
     */
    public void setSearch12months(final String pSearch12months) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting search12months to: '" + pSearch12months + "'");
        }
        search12months = pSearch12months;
    }
    
    /**
     * 
     * @return the search12months
     */
    public String getSearch12months() {
        return search12months;
    }

}
