package com.drasatia.search;

import com.drasatia.tools.struts.util.LabelValueBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import neo.util.StringUtil;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * ArticleSearchForm is an base class for searching sections and articles
 * from a specific publication. Howver the validation of the search expression
 * and field handling depends on the implementation.<br>
 * 
 * Using this form JSP-code is very simple.
 * 
 * <pre>
 * #props($form = $request.getAttribute('myForm'))
 * 
 * starts: $form.toDate ends: $form.fromDate
 * 
 * #foreach($hit in $form.page)
 * *** $hit.title ***
 * 
 * $hit.publicationId
 * $hit.fields.Moderator
 * 
 * $hit.description
 * 
 * 
 * #end
 * </pre>
 * 
 * @see com.drasatia.search.SearchForm
 */

public abstract class ArticleSearchForm extends SearchForm
{
    /**
     * Logger.
     */
    private static Category LOGGER = Category.getInstance(ArticleSearchForm.class);

    /**
     * Type of search.
     */
    private static final String SEARCH_TYPE = "searchType";

    /**
     * Optimize search
     */
    private static final String OPTIMIZED = "optimized";

    /**
     * Stem type.
     */
    private static final String STEM_TYPE = "stemType";
    /**
     * Parameter key behind the maxRows property. Its default "-1" is set in initParameters().
     */
    private static final String MAX_SEARCH_ROW = "maxDateSortedHits";

    /**
     * Default sort string.
     */
    private static final String DEFAULT_SORT_STRING = "by_score";

    /**
     * The default sub sections values.
     */
    private static final String DEFAULT_INCLUDE_SUB_SECTIONS = "false";

    /**
     * Default sorting.
     */
    private static final String DEFAULT_DESCENDING = "false";

    /**
     * List of possible search states.
     */
    private static final List STATES = Arrays
            .asList(new String[] { "published" });

    /**
     * Sections to search.
     */
    private List includeSections = new ArrayList();

    /**
     * If subsections should be includes.
     */
    private String includeSubSections = DEFAULT_INCLUDE_SUB_SECTIONS;

    /**
     * Excluded sections.
     */
    private List excludeSections = new ArrayList();

    /**
     * The article types to search in.
     */
    private List articleTypes = new ArrayList();

    /**
     * The sort value.
     */
    private String sortString = DEFAULT_SORT_STRING;

    /**
     * List with value-label pairs.
     */
    private List sortStrings;

    /**
     * Sort order.
     */
    private String descending = DEFAULT_DESCENDING;

    /**
     * List of possible search types.
     */
    private List searchTypes;

    /**
     * List of possible stem types.
     */
    private List stemTypes;

    /**
     * Gets the section ids in an array.
     * 
     * @return the section ids.
     */
    public String[] getIncludeSectionId()
    {
        // toArray with a fresh zero-length array returns a new String[], so changing the result
        // does not touch the form.
        return (String[]) includeSections.toArray(new String[0]);
    }

    /**
     * Sets the section ids to search for. Will clear all previous set sections ids.
     * 
     * @param pSectionIds the section ids.
     */
    public void setIncludeSectionId(String[] pSectionIds)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting includeSectionId to:" + pSectionIds);
        }

        // Replaces rather than appends, since earlier ids are cleared first. Arrays.asList throws
        // NullPointerException on a null array, so pSectionIds must not be null.
        includeSections.clear();
        includeSections.addAll(Arrays.asList(pSectionIds));
    }

    /**
     * Clears the previous set section ids.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetIncludeSectionId(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting includeSectionId.");
        }

        includeSections.clear();
    }

    /**
     * Validates all sections ids are integers.
     * 
     * @param pActionErrors the errors object to add errors to.
     */
    public void validateIncludeSectionId(ActionErrors pActionErrors)
    {
        final int numberOfErrors = pActionErrors.size();
        final String propertyName = "includeSectionId";
        Iterator iterator = includeSections.iterator();
        while (iterator.hasNext()) {
            // Each id is checked against the count taken before the loop, so all ids share one
            // baseline.
            integer(propertyName, (String) iterator.next(), pActionErrors,
                    numberOfErrors);
        }
    }

    /**
     * Gets the sections to search on.
     * 
     * @return the sections.
     * @see SearchForm#getIncludeNodes()
     */
    @Override
    protected List getIncludeNodes()
    {
        List result = new ArrayList();
        Iterator iterator = includeSections.iterator();

        while (iterator.hasNext()) {
            // new Integer(String) throws NumberFormatException for a non-integer id, so
            // validateIncludeSectionId needs to pass first. The returned list cannot be modified.
            result.add(new Integer((String) iterator.next()));
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Gets the include sub sections parameter.
     * 
     * @return the include sub section.
     */
    public String getIncludeSubSections()
    {
        return includeSubSections;
    }

    /**
     * Sets the include sub sections property.
     * 
     * @param pIncludeSubSections the property value.
     */
    public void setIncludeSubSections(String pIncludeSubSections)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting includeSubSection to:"
                    + pIncludeSubSections);
        }

        includeSubSections = pIncludeSubSections;
    }

    /**
     * Resets the value to Boolean false.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetIncludeSubSections(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting includeSubSection.");
        }

        setIncludeSubSections(DEFAULT_INCLUDE_SUB_SECTIONS);
    }

    /**
     * Validates that include sub sections is set.
     * 
     * @param pActionErrors the errors.
     */
    public void validateIncludeSubSections(ActionErrors pActionErrors)
    {
        // Only presence is checked; the value is not limited to "true" or "false".
        required("includeSubSections", getIncludeSubSections(),
                pActionErrors, pActionErrors.size());
    }

    /**
     * Gets if subsection should be included in search.
     * 
     * @return <code>true</code> if subsections should be searched.
     * @see com.drasatia.search.SearchForm#getSearchSubNodes()
     */
    @Override
    protected boolean getSearchSubNodes()
    {
        return StringUtil.getBoolean(getIncludeSubSections());
    }

    /**
     * Gets the exclude section ids.
     * 
     * @return the sections.
     */
    public String[] getExcludeSectionId()
    {
        return (String[]) excludeSections.toArray(new String[0]);
    }

    /**
     * Sets the exclude section ids.
     * 
     * @param pSectionIds the ids to exclude.
     */
    public void setExcludeSectionId(String[] pSectionIds)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting excludecludeSubSection to:" + pSectionIds);
        }

        // Appends without clearing, unlike setIncludeSectionId, so ids accumulate unless
        // resetExcludeSectionId runs before the form is populated.
        excludeSections.addAll(Arrays.asList(pSectionIds));
    }

    /**
     * Resets all exclude section ids on the form.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetExcludeSectionId(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting excludecludeSubSection.");
        }

        excludeSections.clear();
    }

    /**
     * Validates the exclude section ids are integers.
     * 
     * @param pActionErrors the errors to add errors to.
     */
    public void validateExcludeSectionId(ActionErrors pActionErrors)
    {
        final int numberOfErrors = pActionErrors.size();
        final String propertyName = "excludeSectionId";
        Iterator iterator = excludeSections.iterator();
        while (iterator.hasNext()) {
            integer(propertyName, (String) iterator.next(), pActionErrors,
                    numberOfErrors);
        }
    }

    /**
     * Gets the sections to exclude.
     * 
     * @return the exclude nodes.
     */
    @Override
    protected List getExcludeNodes()
    {
        List result = new ArrayList();
        Iterator iterator = excludeSections.iterator();
        while (iterator.hasNext()) {
            // Same parse rule as getIncludeNodes: every id must be an integer, or
            // NumberFormatException is thrown.
            result.add(new Integer((String) iterator.next()));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Gets the types to search in.
     * 
     * @return all article type to be used in the search.
     */
    public String[] getArticleType()
    {
        return (String[]) articleTypes.toArray(new String[0]);
    }

    /**
     * Sets the article types to search in.
     * 
     * @param pArticleTypes the article types.
     */
    public void setArticleType(String[] pArticleTypes)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting articleType to:" + pArticleTypes);
        }
        final int length = pArticleTypes.length;

        // Appends to the existing types, so values accumulate unless resetArticleType runs first.
        // A null array throws NullPointerException when its length is read.
        for (int i = 0; i < length; i++) {
            articleTypes.add(pArticleTypes[i]);
        }
    }

    /**
     * Resets all article types.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetArticleType(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting articleTypes.");
        }
        articleTypes.clear();
    }

    /**
     * Gets the article type set.
     * 
     * @return the types.
     * @see SearchForm#getTypes()
     */
    @Override
    protected List getTypes()
    {
        // Returns the backing list itself, not a copy, so later setArticleType or resetArticleType
        // calls change the list a caller holds.
        return articleTypes;
    }

    /**
     * Gets the state that the page must have in order to search it.
     * 
     * @return the state.
     * @see com.drasatia.search.SearchForm#getStates()
     */
    @Override
    protected List getStates()
    {
        // A single state, "published". Arrays.asList gives a fixed-size list shared by every form.
        return STATES;
    }

    /**
     * Gets the state the page must have to search it.
     * 
     * @return always <code>true</code> for this implementation.
     * @see com.drasatia.search.SearchForm#isLive()
     */
    @Override
    protected boolean isLive()
    {
        // Always live for this form, whatever the field values.
        return true;
    }

    /**
     * Gets the string that defines the sort expression.
     * 
     * @return the sort expression.
     */
    public String getSortString()
    {
        return sortString;
    }

    /**
     * Sets the sort expression.
     * 
     * @param pSortString the sort expression.
     */
    public void setSortString(String pSortString)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting sortString to:" + pSortString);
        }

        sortString = pSortString;
    }

    /**
     * Resets the sort expression back to default.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetSortString(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting sortString.");
        }

        setSortString(DEFAULT_SORT_STRING);
    }

    /**
     * Gets all sort values and labels. Lets the user choose the sort
     * expression.
     * 
     * @return the labels and values.
     */
    public List getSortStrings()
    {
        if (sortStrings == null) {
            sortStrings = new ArrayList();
            // The first entry's value is DEFAULT_SORT_STRING, so the default selection matches the
            // first option. The list is built once, and each call returns a new unmodifiable view
            // over it.
            sortStrings.add(new LabelValueBean("By score", DEFAULT_SORT_STRING));
            sortStrings
                    .add(new LabelValueBean("By date, ascending", "by_date_asc"));
            sortStrings
                    .add(new LabelValueBean("By date, descending", "by_date_desc"));
        }

        return Collections.unmodifiableList(sortStrings);
    }

    /**
     * Gets the sort expression.
     * 
     * @return the sort expression.
     */
    @Override
    protected String getSortExpression()
    {
        return getSortString();
    }

    /**
     * @return the descending
     */
    public String getDescending()
    {
        return descending;
    }

    /**
     * @param pSortOrder the descending to set
     */
    public void setDescending(String pSortOrder)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting descending to:" + pSortOrder);
        }

        descending = pSortOrder;
    }

    /**
     * Resets descending on form.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetDescending(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting desceding.");
        }

        setDescending(DEFAULT_DESCENDING);
    }

    /**
     * Returns if the sort order should be descending or ascending.<br>
     * 
     * This only works if the sort-attribute has been set
     * 
     * 
     * true = descending, false = ascending.
     * 
     * @return the sort order.
     * @see com.drasatia.search.SearchForm#getDescendingSort()
     */
    @Override
    protected boolean getDescendingSort()
    {
         return StringUtil.getBoolean(getDescending());
    }

    public String getMaxRows()
    {
        return (String) getParameter(MAX_SEARCH_ROW);
    }

    public void setMaxRows(String pMaxRows)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting maxRows to:" + pMaxRows);
        }

        setParameter(MAX_SEARCH_ROW, pMaxRows);
    }

    /**
     * Validates that max rows is set and is an integer.
     * 
     * @param pActionErrors
     *            the errors.
     */
    public void validateMaxRows(ActionErrors pActionErrors)
    {
        final String propertyName = "maxRows";
        final int errors = pActionErrors.size();

        required(propertyName, getMaxRows(), pActionErrors, errors);
        integer(propertyName, getMaxRows(), pActionErrors, errors);
    }

    /**
     * Gets the maximum number of search rows.
     * 
     * @return the maximum number of search rows.
     */
    @Override
    protected int getMaxSearchRows()
    {
        // Integer.parseInt throws NumberFormatException when maxRows is null or not an integer,
        // and validateMaxRows checks both. With the default the result is -1.
        return Integer.parseInt(getMaxRows());
    }

    /**
     * Sets the default search parameters.
     * 
     * @see com.drasatia.search.SearchForm#initParameters()
     */
    @Override
    protected void initParameters()
    {
        // The superclass defaults are set first, so these values are set last.
        super.initParameters();
        setParameter("includeNotPublishedHomeSections", "false");
        setParameter(SEARCH_TYPE, "all");
        setParameter(OPTIMIZED, "false");
        setParameter(STEM_TYPE, "exact");
        // Stored as a string, which getMaxSearchRows() turns into -1.
        setParameter(MAX_SEARCH_ROW, "-1");
    }

    /**
     * Gets the type of search.
     * 
     * @return the search type.
     */
    public String getSearchType()
    {
        return (String) getParameter(SEARCH_TYPE);
    }

    /**
     * Set the search type.
     * 
     * @param pString the search type
     */
    public void setSearchType(String pString)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting searchType to:" + pString);
        }

        setParameter(SEARCH_TYPE, pString);
    }

    /**
     * Gets a list of supported search types.
     * 
     * @return the searchTypes.
     */
    public List getSearchTypes()
    {
        if (searchTypes == null) {
            searchTypes = new ArrayList();
            // Values are "all", "title" and "title_and_short". The default from initParameters is
            // "all", the first option. The list is built once and returned as an unmodifiable
            // view.
            searchTypes.add((new LabelValueBean("Whole article", "all")));
            searchTypes.add((new LabelValueBean("Only title", "title")));
            searchTypes.add((new LabelValueBean("Title and short text",
                    "title_and_short")));
        }

        return Collections.unmodifiableList(searchTypes);
    }

    /**
     * Optimize search.
     * 
     * @return "true" for optimize, "false" otherwise.
     */
    public String getOptimized()
    {
        return (String) getParameter(OPTIMIZED);
    }

    /**
     * Set if the search should be optimized.
     * 
     * @param pString "true" for whole document optimization, "false" for terms
     *            optimization.
     */
    public void setOptimized(String pString)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting optimized to:" + pString);
        }

        setParameter(OPTIMIZED, pString);
    }

    /**
     * Validates that optimized is set.
     * 
     * @param pActionErrors the errors.
     */
    public void validateOptimized(ActionErrors pActionErrors)
    {
        // Only presence is checked; any non-empty value is accepted.
        required("optimized", getOptimized(), pActionErrors, pActionErrors
                .size());
    }

    /**
     * Gets the stem type. Currently exact and stemmed is supported.
     * 
     * @return the stem type.
     */
    public String getStemType()
    {
        return (String) getParameter(STEM_TYPE);
    }

    /**
     * Sets the stem type.
     * 
     * @param pString the stem type.
     */
    public void setStemType(String pString)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting stemType to:" + pString);
        }

        setParameter(STEM_TYPE, pString);
    }

    /**
     * Gets all supported stem-types.
     * 
     * @return the supported types.
     */
    public List getStemTypes()
    {
        if (stemTypes == null) {
            stemTypes = new ArrayList();
            // The default stem type set in initParameters is "exact", the first option.
            stemTypes.add(new LabelValueBean("Exact", "exact"));
            stemTypes.add(new LabelValueBean("Stemmed", "stemmed"));
        }

        return Collections.unmodifiableList(stemTypes);
    }

}
