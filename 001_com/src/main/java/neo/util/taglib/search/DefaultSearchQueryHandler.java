/*
 * Reads a search form's request parameters into two outputs at once: a query map with keys such as
 * expression, sections, from, to, sortOrder and stemType for the search back end, and a set of
 * "name=value" fragments kept in fields that getUrlParams joins back into a query string. A caller
 * runs buildSearchQuery first, may then adjust the map through addParameter, and reads it through
 * getLucyQuery. When the plain expression is empty, the four advanced fields are combined into one
 * expression by the parse helpers, which also record their own URL fragments. The request is kept
 * so isSectionSelected can reread the section values afterwards.
 */
package neo.util.taglib.search;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;

import neo.util.StringUtil;

import org.apache.log4j.Category;

/**
 * Default implementation of SearchQueryHandler.
 * This implementation uses the following parameters:<br/>
 * <ul>
 * <li>eceExpr            - Search expression, a string word</li>
 * <li>eceSection         - Section ids from which the search should be performed, can
 * occur several times</li>
 * <li>eceFromDate        - Max search depth, the date from which the search should be performed,
 * value 'true' is expected</li>
 * <li>eceFromDay         - Day of the from date</li>
 * <li>eceFromMonth       - Month of the from date</li>
 * <li>eceFromYear        - Year of the from date</li>
 * <li>eceToDate          - The date to which the search should to be performed,
 *  value 'true' is expected</li>
 * <li>eceToDay           - Day of the to date</li>
 * <li>eceToMonth         - Month of the to date</li>
 * <li>eceToYear          - Year of the to date</li>
 * <li>eceSort            - Sort order of search result, 'relevance', 'descending', 'ascending'
 * or 'maxDateSorted'</li>
 * <li>eceExact           - 'true' if the search result should contain exact matches,
 * 'false' for stemmed matches</li>
 * <li>eceField           - Fields to search from</li>
 * </ul>
 */
public class DefaultSearchQueryHandler
    implements SearchQueryHandler {
    // Keys used to get parameters from search form
    public final static String P_EXPRESSION = "eceExpr";
    /**
     * Advanced search fields, read only when eceExpr is empty after trimming.
     */
    public final static String P_EXPRESSION_ALL = "eceExprAll";
    public final static String P_EXPRESSION_EXACT = "eceExprExact";
    public final static String P_EXPRESSION_OR = "eceExprOr";
    public final static String P_EXPRESSION_NOT = "eceExprNot";
    public final static String P_SECTION = "eceSection";
    public final static String P_FROM_DATE = "eceFromDate";
    public final static String P_FROM_DAY = "eceFromDay";
    public final static String P_FROM_MONTH = "eceFromMonth";
    public final static String P_FROM_YEAR = "eceFromYear";
    public final static String P_TO_DATE = "eceToDate";
    public final static String P_TO_DAY = "eceToDay";
    public final static String P_TO_MONTH = "eceToMonth";
    public final static String P_TO_YEAR = "eceToYear";
    public final static String P_SORT = "eceSort";
    public final static String P_EXACT = "eceExact";
    public final static String P_FIELD = "eceField";
    public final static String P_PAGE = "ecePage";
    public final static String P_MAX_HITS = "eceMaxHits";
    public final static String P_MAX_DATE_SORTED_HITS = "eceMaxDateSortedHits";
    public final static String P_MAX_DATE_SORTED_HITS_ORDER = "eceMaxDateSortedHitsOrder";
    public final static String P_SOURCE = "eceSource";
    public final static String P_MODE = "eceMode";
    public final static String P_FORM = "eceForm";

    /**
     * Set by buildSearchQuery; isSectionSelected reads it, so that method must not be called
     * before a build.
     */
    ServletRequest request;

    /**
     * Query map handed out as-is by getLucyQuery; entries are only ever put, so a second build on
     * the same instance keeps keys the first set unless they are overwritten.
     */
    HashMap queryFields = new HashMap();

    // Used to construct querystring
    String pSearchEngineName;
    /**
     * Each of these holds one ready-made "name=value" fragment, or null while its parameter has
     * not been seen; they are only assigned, never cleared, and getUrlParams appends every
     * non-null one.
     */
    String pExpression;
    String pExpressionAll;
    String pExpressionExact;
    String pExpressionOr;
    String pExpressionNot;
    String pSections;
    String pFromDate;
    String pToDate;
    String pExact;
    String pSortOrder;
    String pField;
    String pPageNo;
    String pMaxHits;
    String pMaxDateSortedHits;
    String pMaxDateSortedHitsOrder;
    String pSource;
    String pMode;
    String pForm;

    private static final Category LOGGER = Category.getInstance(DefaultSearchQueryHandler.class);


    /**
     * Places parameters in the 'queryFields'-hashmap that Lucy will use to execute the query.
     */
    public void buildSearchQuery(ServletRequest request) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("");
            LOGGER.debug("-------- Starting to execute buildSearchQuery --------");
        }
        this.request = request;

        // Get search expression, a string word
        String expression = deNull(request.getParameter(P_EXPRESSION)).trim();

        // Check the advanced search fields only if no normal expression is given
        if(expression.equals("")) {
            // Order matters: parseAll adds no leading AND, while the later helpers add "AND " only
            // when the buffer already holds something. For eceExprAll="red car" and
            // eceExprNot="old" the buffer becomes "(+red +car) AND -old " and the trim drops the
            // last space.
            StringBuffer sb = new StringBuffer();

            parseAll(request.getParameter(P_EXPRESSION_ALL), sb);
            parseExact(request.getParameter(P_EXPRESSION_EXACT), sb);
            parseOr(request.getParameter(P_EXPRESSION_OR), sb);
            parseNot(request.getParameter(P_EXPRESSION_NOT), sb);

            expression = sb.toString().trim();
        }

        if(!expression.equals("")) {
            queryFields.put("expression", expression);
            // The combined expression is also kept as eceExpr, so when advanced fields were used
            // the URL carries both eceExpr and each advanced field; the single-argument
            // URLEncoder.encode uses the platform default encoding.
            pExpression = P_EXPRESSION + "=" + URLEncoder.encode(expression);

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("Expression: " + expression);
        }

        // Get the section ids from which to search

        String[] sectionsArray = request.getParameterValues(P_SECTION);
        String firstSection = deNull(request.getParameter(P_SECTION));

        // A non-empty first value implies the array is non-null. Each value is parsed as long, so
        // non-numeric input throws NumberFormatException, and is also echoed into the URL
        // fragment, e.g. values 3 and 7 give "eceSection=3&eceSection=7".
        if(!firstSection.equals("")) {
            long[] sections = new long[sectionsArray.length];
            StringBuffer tmpPSections = new StringBuffer();

            for(int i = 0; i < sectionsArray.length; i++) {
                sections[i] = Long.parseLong(sectionsArray[i]);

                // Construct the string sections used in the url params
                if(tmpPSections.length() == 0)
                    tmpPSections.append(P_SECTION + "=" + sectionsArray[i]);
                else
                    tmpPSections.append("&" + P_SECTION + "=" + sectionsArray[i]);

            }

            queryFields.put("sections", sections);
            pSections = tmpPSections.toString();
            if(LOGGER.isDebugEnabled()) {
                StringBuffer sectionsBuffer = new StringBuffer();
                for(int j = 0; j < sections.length; j++) {
                    sectionsBuffer.append(sections[j] + " ");
                }
                LOGGER.debug("Sections: " + sectionsBuffer.toString());
            }

        }

        // Get the date span to search
        String fromDate = deNull(request.getParameter(P_FROM_DATE));
        String toDate = deNull(request.getParameter(P_TO_DATE));

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("fromDate: " + fromDate);
            LOGGER.debug("toDate: " + toDate);
        }

        // Only the exact value "true" enables the lower bound; the three number fields must then
        // parse as int, and a missing one becomes "" and throws.
        if(fromDate.equals("true")) {
            int day = Integer.parseInt(deNull(request.getParameter(P_FROM_DAY)));
            int month = Integer.parseInt(deNull(request.getParameter(P_FROM_MONTH)));
            int year = Integer.parseInt(deNull(request.getParameter(P_FROM_YEAR)));

            Calendar fromCal = Calendar.getInstance();
            // Month is Calendar's zero-based month (0 is January) and the lenient default Calendar
            // rolls overflow forward; the bound starts at 00:00:00 of that day.
            fromCal.set(year, month, day, 0, 0, 0);

            // Stored as a java.util.Date; the URL fragment echoes the parsed day, month and year,
            // so a following page rebuilds the same bound.
            queryFields.put("from", fromCal.getTime());
            pFromDate = P_FROM_DATE + "=" + "true" + "&" + P_FROM_DAY + "=" + day + "&"
                + P_FROM_MONTH + "=" + month + "&" + P_FROM_YEAR + "=" + year;

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("From date: " + fromCal.getTime().toString());

        }

        if(toDate.equals("true")) {
            int day = Integer.parseInt(deNull(request.getParameter(P_TO_DAY)));
            int month = Integer.parseInt(deNull(request.getParameter(P_TO_MONTH)));
            int year = Integer.parseInt(deNull(request.getParameter(P_TO_YEAR)));

            Calendar toCal = Calendar.getInstance();
            // Setting 23:59:59 makes the upper bound cover the whole chosen day.
            toCal.set(year, month, day, 23, 59, 59);

            queryFields.put("to", toCal.getTime());
            pToDate = P_TO_DATE + "=" + "true" + "&" + P_TO_DAY + "=" + day + "&"
                + P_TO_MONTH + "=" + month + "&" + P_TO_YEAR + "=" + year;

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("To date: " + toCal.getTime().toString());
        }

        // Get the sort order: relevance, date descending/ascending or max date sorted
        String sortOrder = deNull(request.getParameter(P_SORT));

        // Any non-empty sort value is carried in the URL, even one the chain below does not
        // recognise; such a value, or none, leaves sortOrder out of the map.
        if(!sortOrder.equals(""))
            pSortOrder = P_SORT + "=" + sortOrder;

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("sortOrder: " + sortOrder);

        if(sortOrder.equals("relevance")) {
            queryFields.put("sortOrder", "by_score");
        }
        else if(sortOrder.equals("descending")) {
            queryFields.put("sortOrder", "by_date_desc");
        }
        else if(sortOrder.equals("ascending")) {
            queryFields.put("sortOrder", "by_date_asc");
        }
        else if(sortOrder.equals("maxDateSorted")) {
            // Get the maximum search result depth before using date sort
            String maxDateSortedHits = deNull(request.getParameter(P_MAX_DATE_SORTED_HITS));

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("maxDateSortedHits: " + maxDateSortedHits);

            // Passed through as the unparsed string; when empty, neither the map nor the URL gets
            // it.
            if(!maxDateSortedHits.equals("")) {
                queryFields.put("maxDateSortedHits", maxDateSortedHits);
                pMaxDateSortedHits = P_MAX_DATE_SORTED_HITS + "=" + maxDateSortedHits;
            }

            // Get the sort order
            String maxDateSortedHitsOrder = deNull(request.getParameter(P_MAX_DATE_SORTED_HITS_ORDER));
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("maxDateSortedHitsOrder: " + maxDateSortedHitsOrder);

            // Only "ascending" gives ascending date order; a missing or other value falls back to
            // descending, and the URL records the order actually used.
            if(maxDateSortedHitsOrder.equals("ascending")) {
                queryFields.put("sortOrder", "by_date_asc");
                pMaxDateSortedHitsOrder = P_MAX_DATE_SORTED_HITS_ORDER + "=" + "ascending";
            } else {
                queryFields.put("sortOrder", "by_date_desc");
                pMaxDateSortedHitsOrder = P_MAX_DATE_SORTED_HITS_ORDER + "=" + "descending";
            }
        }


        // Is exact spelling match necessary?
        String exact = deNull(request.getParameter(P_EXACT));

        // Same pattern as the sort: the raw value goes to the URL, but stemType is set only for
        // exactly "true" (exact) or "false" (stemmed).
        if(!exact.equals(""))
            pExact = P_EXACT + "=" + exact;

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("exact: " + exact);


        if(exact.equals("true"))  // exact
            queryFields.put("stemType", "exact");
        else if(exact.equals("false"))  // stemmed
            queryFields.put("stemType", "stemmed");

        // What article fields to search
        String field = deNull(request.getParameter(P_FIELD));

        if(!field.equals(""))
            pField = P_FIELD + "=" + field;

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("field: " + field);

        // Only "title" and "titleAndShort" set searchType; any other value reaches the URL only.
        if(field.equals("title"))  // title
            queryFields.put("searchType", "title");
        else if(field.equals("titleAndShort"))  //title and short
            queryFields.put("searchType", "title_and_short");

        // The page number
        String pageNo = deNull(request.getParameter(P_PAGE));

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("pageNo: " + pageNo);

        // The page goes into the map, but getUrlParams never appends pPageNo, so callers add the
        // page number to the URL themselves.
        if(!pageNo.equals("")) {
            queryFields.put("pageNo", pageNo);
            pPageNo = P_PAGE + "=" + pageNo;
        }

        // Articles to search
        queryFields.put("articlestates", "published");

        // Mode, only kept for the url params
        String mode = deNull(request.getParameter(P_MODE));

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("mode: " + mode);

        // Mode, form, max hits and source from here on are recorded only as URL fragments; none of
        // them is put into the query map.
        if(!mode.equals(""))
            pMode = P_MODE + "=" + mode;

        // Form, only kept for the url params
        String form = deNull(request.getParameter(P_FORM));

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("form: " + form);

        if(!form.equals(""))
            pForm = P_FORM + "=" + form;

        // Max hits
        String maxHits = deNull(request.getParameter(P_MAX_HITS));

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("max hits: " + maxHits);

        if(!maxHits.equals(""))
            pMaxHits = P_MAX_HITS + "=" + maxHits;

        // Source
        String source = deNull(request.getParameter(P_SOURCE));

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("source: " + source);

        if(!source.equals(""))
            pSource = P_SOURCE + "=" + source;

        // SearchEngineName
        String searchEngineName = deNull(request.getParameter("eceSearchEngineName"));
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("searchEngineName: " + searchEngineName);
        // Of these trailing parameters, the engine name alone reaches both the map and the URL;
        // without it this method puts no searchEngineName key.
        if(!searchEngineName.equals("")) {
            queryFields.put("searchEngineName", searchEngineName);
            pSearchEngineName = "eceSearchEngineName=" + searchEngineName;
        }


        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("-------- Finished executing buildSearchQuery --------");
            LOGGER.debug("");
        }
    }

    /**
     * The page-number variant returns null here.
     */
    public String getUrlParams(String pageNo) {
        return null;
    }
    public String getUrlParams() {
        // Fragments are appended in a fixed order, each prefixed by '&', and the first '&' is then
        // stripped; with only an expression and a sort set the result is
        // "eceExpr=car&eceSort=relevance". With no fragments it returns an empty string, not null.
        StringBuffer urlParams = new StringBuffer();
        String ret = new String();


        if(pExpression != null)
            urlParams.append("&"+pExpression);
        if(pExpressionAll != null)
            urlParams.append("&"+ pExpressionAll);
        if(pExpressionExact != null)
            urlParams.append("&"+ pExpressionExact);
        if(pExpressionOr != null)
            urlParams.append("&"+ pExpressionOr);
        if(pExpressionNot != null)
            urlParams.append("&"+ pExpressionNot);
        if(pFromDate != null)
            urlParams.append("&"+pFromDate);
        if(pToDate != null)
            urlParams.append("&"+pToDate);
        if (pSections != null)
            urlParams.append("&"+pSections);
        if(pExact!= null)
            urlParams.append("&"+pExact);
        if(pSortOrder != null)
            urlParams.append("&"+pSortOrder);
        if(pField != null)
            urlParams.append("&"+pField);
        if(pMaxHits != null)
            urlParams.append("&"+pMaxHits);
        if(pMaxDateSortedHits != null)
            urlParams.append("&"+pMaxDateSortedHits);
        if(pMaxDateSortedHitsOrder != null)
            urlParams.append("&"+pMaxDateSortedHitsOrder);
        if(pSource != null)
            urlParams.append("&"+pSource);
        if(pMode != null)
            urlParams.append("&"+pMode);
        if(pForm != null)
            urlParams.append("&"+pForm);
        if(pSearchEngineName != null)
            urlParams.append("&"+pSearchEngineName);

        if(urlParams.length() > 0) {
            // Strip the leading '&'
            if( urlParams.charAt(0) == '&' )
                ret = urlParams.substring(1);
            else
                ret = urlParams.toString();
        }
        return ret;
    }

    /**
     * Overwrites any value the build put under the same key, so calling it after buildSearchQuery
     * overrides the request.
     */
    public void addParameter(String key, Object value) {
        queryFields.put(key, value);
    }

    public HashMap getLucyQuery() {
        return queryFields;
    }

    /**
     * Rereads the raw request values and parses each as int, so a non-numeric or out-of-range
     * value throws; returns false when the parameter is absent.
     */
    public boolean isSectionSelected(int sectionId) {
        String[]sectionsArray = request.getParameterValues(P_SECTION);

        if(sectionsArray == null)
            return false;

        for(int i=0; i < sectionsArray.length; i++) {
            if(sectionId == Integer.parseInt(sectionsArray[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each word is preceded by +.
     * @param pAll
     * @param pExpression
     */
    private void parseAll(String pAll, StringBuffer pExpression) {
        // Records the trimmed, URL-encoded input, then prefixes every whitespace-separated word
        // with '+' inside one pair of parentheses, e.g. "red car" gives "(+red +car) ".
        if (StringUtil.isEmpty(pAll)) {
            return;
        }
        pExpressionAll = P_EXPRESSION_ALL + "=" + URLEncoder.encode(pAll.trim());
        StringTokenizer st = new StringTokenizer(pAll.trim());
        pExpression.append("(");
        while (st.hasMoreTokens()) {
            pExpression.append("+");
            pExpression.append(st.nextToken());
            if (st.hasMoreTokens()) {
                pExpression.append(" ");
            }
        }
        pExpression.append(")");
        pExpression.append(" ");
    }

    /**
     * Complete sequence of words.
     * @param pExact
     * @param pExpression
     */
    private void parseExact(String pExact, StringBuffer pExpression) {
        if (StringUtil.isEmpty(pExact)) {
            return;
        }
        pExpressionExact = P_EXPRESSION_EXACT + "=" + URLEncoder.encode(pExact.trim());

        // The phrase is wrapped in quotes inside parentheses, e.g. big red gives ("big red"); the
        // phrase itself goes in untrimmed while the URL copy is trimmed.
        if (pExpression.length() > 0) {
            pExpression.append("AND ");
        }
        pExpression.append("(");
        pExpression.append("\"");
        pExpression.append(pExact);
        pExpression.append("\"");
        pExpression.append(")");
        pExpression.append(" ");
    }

    /**
     * At least one of the words should appear.
     * @param pOr
     * @param pExpression
     */
    private void parseOr(String pOr, StringBuffer pExpression) {
        if (StringUtil.isEmpty(pOr)) {
            return;
        }
        pExpressionOr = P_EXPRESSION_OR + "=" + URLEncoder.encode(pOr.trim());
        if (pExpression.length() > 0) {
            pExpression.append("AND ");
        }
        pExpression.append("(");
        // The trimmed words are inserted unchanged with no operator added, so "a b" gives "(a b)
        // ".
        pExpression.append(pOr.trim());
        pExpression.append(")");
        pExpression.append(" ");
    }


    /**
     * A list of words that are not allowed.
     * @param pNot
     * @param pExpression
     */
    private void parseNot(String pNot, StringBuffer pExpression) {
        if (StringUtil.isEmpty(pNot)) {
            return;
        }
        // Each word becomes a '-'-prefixed term without parentheses, e.g. "old used" gives "-old
        // -used ", placed after "AND " when earlier parts exist.
        pExpressionNot = P_EXPRESSION_NOT + "=" + URLEncoder.encode(pNot.trim());
        StringTokenizer st = new StringTokenizer(pNot.trim());
        if (pExpression.length() > 0) {
            pExpression.append("AND ");
        }
        while (st.hasMoreTokens()) {
            pExpression.append("-");
            pExpression.append(st.nextToken());
            pExpression.append(" ");
        }
    }

    /**
     * Convert 'null' strings to empty strings.
     */

    private String deNull(String str) {
        // Maps null to "" and trims, so every later check can compare with "" directly.
        if(str == null)
            return "";

        return str.trim();
    }
}
