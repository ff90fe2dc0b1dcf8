/*
 * Handles search and paging requests for a Struts dispatch action. search builds an expression
 * from a SearchForm and runs it on the named engine. It caches the result under its hash code and
 * exposes page 1. navigate later fetches that cached result by the searchKey request value and
 * exposes the requested page. Both put a ResultPage in a request attribute named after the
 * ResultPage class and forward through the form's success target, while any recorded error is
 * saved with saveErrors and forwards to the form's error target. The cache is the only state the
 * two share, so navigate finds a result only if a search stored it and the cache still holds it.
 */
package com.drasatia.search;

import com.drasatia.search.impl.ResultPageImpl;
import com.drasatia.tools.struts.ForwardingForm;
import com.drasatia.tools.struts.ForwardingFormModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.GlobalBus;
import neo.util.cache.Cache;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.content.search.DefaultExpression;
import neo.xredsys.content.search.DefaultSearchResult;
import neo.xredsys.content.search.Expression;
import neo.xredsys.content.search.SearchEngine;
import neo.xredsys.content.search.SearchManager;
import neo.xredsys.content.search.SearchResult;

import org.apache.log4j.Category;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.util.RequestUtils;

/**
 * A {@link DispatchAction} that runs searches on the Drasatia Content Engine
 * and pages through cached search results.
 * 
 * 
 */
public class SearchAction extends DispatchAction {
    
    /**
     * Message keys for the global errors raised here: WRONG_FORM takes the actual and expected
     * form class names, EXCEPTION takes the exception class and message, and INVALID_KEY takes the
     * unknown search key.
     */
    public final static String WRONG_FORM = "errors.form";
    public final static String EXCEPTION = "errors.exception";
    public final static String INVALID_KEY = "errors.search.invalidKey";


    private final SearchManager searchManager;

    /**
     * Holds search results keyed by their hashCode; search writes to it and navigate reads from
     * it, so both rely on the same instance.
     */
    private final Cache cache;

    /**
     * Resolves the success and error forwards from the form; it is created in the constructor
     * rather than passed in.
     */
    private final ForwardingFormModule forwardingFormModule;

    private static final Category LOGGER = Category.getInstance(SearchAction.class);
    

    private final ObjectLoader objectLoader;

    /**
     * Takes its collaborators directly; the no-argument constructor below fills them from
     * SearchManager and two GlobalBus lookups.
     */
    public SearchAction(SearchManager pSearchManager, Cache pCache, ObjectLoader pObjectLoader) {
        super();
        searchManager = pSearchManager;
        cache = pCache;
        objectLoader = pObjectLoader;
        forwardingFormModule = new ForwardingFormModule();
    }

    public SearchAction() {
        this(SearchManager.getInstance(), (Cache) GlobalBus.lookupSafe(
                "/neo/io/content/cache/SearchActionCache"), (ObjectLoader) GlobalBus
                .lookupSafe("/io/api/ObjectLoader"));
    }
    
    /**
     * Dispatch target for "search" with an untyped form. The catch also receives any
     * ClassCastException thrown inside the typed search, and reports it the same way as a wrong
     * form class before returning to the mapping's input page.
     */
    public ActionForward search(ActionMapping pMapping, ActionForm pActionForm, HttpServletRequest pRequest,
            HttpServletResponse pResponse) throws Exception {
        try {
            return search(pMapping, (SearchForm) pActionForm, pRequest, pResponse);
        } catch (ClassCastException pException) {
            LOGGER.error("ClassCastException", pException);
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(WRONG_FORM, pActionForm.getClass()
                    .getName(), SearchForm.class.getName()));
            saveErrors(pRequest, errors);
            return new ActionForward(pMapping.getInput());
        }
    }
    
    public ActionForward search(ActionMapping pMapping, SearchForm pSearchForm,
            HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws Exception {
        
        ActionErrors errors = new ActionErrors();
        // A new expression is made on each request, so no search criteria carry over between
        // requests.
        final SearchEngine engine = getSearchEngine(pSearchForm.getSearchEngineName());
        final Expression expression = getExpression();
        
        // An error recorded while populating stops the search, as the expression is incomplete.
        doPopulate(expression, pSearchForm, errors);
        // Any error from doPopulate means the expression may be only partly filled, so the engine
        // is not called.
        if (!errors.isEmpty()) {
            saveErrors(pRequest, errors);
            return findError(pMapping, pSearchForm, pRequest);
        }
        
        SearchResult hits = null;
        
        try {
            hits = engine.search(expression);
            if (hits != null) {
                // The key is hits.hashCode(), the same number written into the paging link below,
                // which lets navigate find this result again. A null result instead becomes an
                // empty DefaultSearchResult, which is not cached.
                cache.addObject(hits.hashCode(), hits);
            } else {
                hits = new DefaultSearchResult(new ArrayList());
            }
        } catch (Exception pException) {
            LOGGER.error("Error when getting hits", pException);
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(EXCEPTION, pException.getClass()
                    .getName(), pException.getMessage()));
            saveErrors(pRequest, errors);
            return findError(pMapping, pSearchForm, pRequest);
        }

        
        ResultPage resultPage = null;
        try {
            // A null mapping is turned into an exception here so that the catch below records it
            // as an EXCEPTION error.
            if (pMapping == null) {
                throw new IllegalArgumentException("'pMapping' is not allowed to be 'null'");
            }
            // With context path "/app", action path "/search.do", dispatch parameter "method" and
            // hash code 42, the paging base is "/app/search.do?method=navigate&searchKey=42". The
            // page length comes from the form, and a search always starts on page 1.
            resultPage = new ResultPageImpl(hits, 
                    getActionMappingURL(pMapping, pRequest) 
                            + "?" 
                            + pMapping.getParameter() 
                            + "=navigate&searchKey=" 
                            + hits.hashCode() 
                            ,
                    getPublicationUrl(pSearchForm.getPublicationIdAsInt()) + "/eceRedirect",
                    pSearchForm.getPageLengthAsInt(), 1);
        } catch (Exception pException) {
            LOGGER.error("Error when getting result page", pException);
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(EXCEPTION, pException.getClass()
                    .getName(), pException.getMessage()));
            saveErrors(pRequest, errors);
            return findError(pMapping, pSearchForm, pRequest);
        }
        
        // The page is stored under the fully qualified ResultPage class name, which the success
        // view must use to read it.
        pRequest.setAttribute(ResultPage.class.getName(), resultPage);

        return findSuccess(pMapping, pSearchForm, pRequest);
    }

    /**
     * Fields are copied in a fixed order. If any getter or setter throws, the rest are skipped and
     * one global EXCEPTION error is added, naming the exception.
     */
    void doPopulate(Expression expression, SearchForm pSearchForm, ActionErrors errors) {
        
        try {
            
            expression.setSearchString(pSearchForm.getSearchExpression());
            
            expression.setSearchSubNodes(pSearchForm.getSearchSubNodes());
            
            // Node lists must hold Integers and the type and state lists must hold Strings. A
            // wrong element type or a null list throws here and lands in the catch below.
            expression.setNodes(createIntArray(pSearchForm.getIncludeNodes()));
            
            expression.setExcludedNodes(createIntArray(pSearchForm.getExcludeNodes()));
            
            expression.setTypes(createStringArray(pSearchForm.getTypes()));
            
            expression.setStates(createStringArray(pSearchForm.getStates()));
            
            expression.setFromDate(pSearchForm.getFromDate());
            
            expression.setToDate(pSearchForm.getToDate());
            
            expression.setLive(pSearchForm.isLive());
              
            expression.setSort(pSearchForm.getSortExpression());
            
            expression.setDescendingSort(pSearchForm.getDescendingSort());
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Number of parameters: " + pSearchForm.getParameters()
                                .size());
            }
            
            // Every form parameter is passed to the expression by name, including resultsPrPage,
            // pageNo and pubId, which SearchForm keeps in the same map.
            for (Iterator key = pSearchForm.getParameters().keySet().iterator(); key
                .hasNext();) {
                final String param = (String) key.next();
                expression.setParameter(param, pSearchForm.getParameters().get(param));
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Parameter: " + param + "=" + pSearchForm.getParameters().get(param));
                }
            }
            
            expression.setMaxSearchRows(pSearchForm.getMaxSearchRows());
            
        } catch (Exception pException) {
            LOGGER.error("Error when storing search parameters", pException);
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(EXCEPTION, pException.getClass()
                    .getName(), pException.getMessage()));
        }
    }

    /**
     * Copies the list in iteration order into an array of the same size, so an empty list gives an
     * empty array. A non-String element throws ClassCastException and a null list throws
     * NullPointerException; doPopulate catches both.
     */
    private String[] createStringArray(List pList) {
        final String[] result = new String[pList.size()];
        int count = 0;
        for (Iterator iterator = pList.iterator(); iterator.hasNext();) {
            result[count] = (String) iterator.next();
            count++;
        }
        return result;
    }
    
    /**
     * Unboxes each element in iteration order. Elements must be Integer, and a null element throws
     * NullPointerException at intValue.
     */
    private int[] createIntArray(List pList) {
        final int[] result = new int[pList.size()];
        int count = 0;
        for (Iterator iterator = pList.iterator(); iterator.hasNext();) {
            final Integer element = (Integer) iterator.next();
            result[count] = element.intValue();
            count++;
        }
        return result;
    }
    
    /**
     * Dispatch target for "navigate". The form cast sits outside the try, so a wrong form class
     * propagates to the caller. A missing or non-numeric searchKey fails inside getSearchKeyAsInt
     * and is recorded as an EXCEPTION error.
     */
    public ActionForward navigate(ActionMapping pMapping, ActionForm pActionForm,
            HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws Exception {
        
        final ActionErrors errors = new ActionErrors();

        final SearchForm form = (SearchForm) pActionForm;
        
        ResultPage resultPage = null;
        
        try {
            final SearchResult result = (SearchResult) cache.getObject(form
                    .getSearchKeyAsInt());
            
            // No cached entry for the key, for example an unknown or no longer cached key, gives
            // INVALID_KEY instead of an exception.
            if (result == null) {
                errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(INVALID_KEY, form.getSearchKey()));
            } else {
                // Rebuilds the same searchKey link that search produced, but opens the page number
                // taken from the form rather than page 1.
                resultPage = new ResultPageImpl(result, getActionMappingURL(pMapping, pRequest) + "?"
                + pMapping.getParameter() + "=navigate&searchKey=" + result.hashCode(),
                getPublicationUrl(form.getPublicationIdAsInt()) + "/eceRedirect",
                form.getPageLengthAsInt(), form.getPageNumberhAsInt());
            }
        } catch (Exception pException) {
            LOGGER.error("Exception:", pException);
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(EXCEPTION, pException.getClass()
                    .getName(), pException.getMessage()));
        }

        if (errors.size() > 0) {
            saveErrors(pRequest, errors);
            return findError(pMapping, form, pRequest);
        }

        pRequest.setAttribute(ResultPage.class.getName(), resultPage);

        return findSuccess(pMapping, form, pRequest);
    }

    
    /**
     * Struts calls this when the request carries no dispatch parameter, so a bare request runs a
     * search.
     */
    public ActionForward unspecified(ActionMapping pMapping, ActionForm pActionForm,
            HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws Exception {
        return search(pMapping, pActionForm, pRequest, pResponse);
    }
    
    SearchEngine getSearchEngine(String pSearchEngineName) {
        return searchManager.getSearchEngine(pSearchEngineName);
    }
    
    Expression getExpression() {
        return new DefaultExpression();
    }
    
    /**
     * Prefixes the context path to the Struts action URL; for context "/app" and mapping path
     * "/search" this might give "/app/search.do".
     */
    String getActionMappingURL(ActionConfig pActionConfig, HttpServletRequest pRequest) {
        return pRequest.getContextPath()
                + RequestUtils.actionURL(pRequest, pActionConfig, (String) getServlet()
                        .getServletContext().getAttribute(Globals.SERVLET_KEY));
    }
    ActionForward findError(ActionMapping pMapping, ForwardingForm pForm, HttpServletRequest pRequest) {
        return forwardingFormModule.findError(pMapping, pForm, pRequest);
    }

    ActionForward findSuccess(ActionMapping pMapping, ForwardingForm pForm, HttpServletRequest pRequest) {
        return forwardingFormModule.findSuccess(pMapping, pForm, pRequest);
    }

    /**
     * Looks up the publication by id and uses its URL. The caller appends "/eceRedirect" to it.
     * Both callers run this inside a try, so a failed lookup becomes an EXCEPTION error.
     */
    String getPublicationUrl(final int pPublicationId) {
        return objectLoader.getPublicationById(pPublicationId).getUrl();
    }
}
