/*
 * Turns search-form request parameters into a key/value map for a search back end, starting from a
 * map that already names "oracleSearchEngine" as the engine. A caller runs buildSearchQuery with
 * the request, may add or overwrite entries through addParameter, and then reads the same map from
 * getLucyQuery. The request is kept in a field so that isSectionSelected can reread the section
 * values later, which means that method must come after buildSearchQuery. Entries are only ever
 * put, never removed, so keys from an earlier build stay unless a later build overwrites them.
 */
package neo.util.taglib.search;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import javax.servlet.ServletRequest;

import neo.util.StringUtil;

import org.apache.log4j.Category;

public class DBSearchQueryHandler implements SearchQueryHandler {
    public final static String P_SECTION = "eceSection";

    /**
     * Shared query map; getLucyQuery hands out this very instance, so later puts through
     * addParameter are visible to whoever already holds it.
     */
    private HashMap mQueryFields = new HashMap();
    ServletRequest request;

    private static final Category LOGGER = Category.getInstance(DBSearchQueryHandler.class);

    public DBSearchQueryHandler() {
        mQueryFields.put("searchEngineName", "oracleSearchEngine");
    }

    public void buildSearchQuery(ServletRequest request) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("");
            LOGGER.debug("-------- Starting to execute buildSearchQuery --------");
        }
        // Stored for isSectionSelected; until this line runs the field is null.
        this.request = request;

        // Get search expression, a string word
        String expression = deNull(request.getParameter("expression"));

        if(!expression.equals("")) {
            mQueryFields.put("expression", expression);

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("Expression: " + expression);
        }

        // Get the section ids from which to search
        String[] sectionsArray = request.getParameterValues(P_SECTION);
        String firstSection = deNull(request.getParameter(P_SECTION));

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("sectionsArray: " + sectionsArray);

        // A non-empty first value implies the array is non-null, so the loop can use its length;
        // each value goes through Long.parseLong untrimmed, so a non-numeric value throws
        // NumberFormatException out of the build.
        if(!firstSection.equals("")) {
            long[] sections = new long[sectionsArray.length];

            for(int i = 0; i < sectionsArray.length; i++) {
                sections[i] = Long.parseLong(sectionsArray[i]);
            }

            mQueryFields.put("sections", sections);
            if(LOGGER.isDebugEnabled()) {
                StringBuffer sectionsBuffer = new StringBuffer();
                for(int j = 0; j < sections.length; j++) {
                    sectionsBuffer.append(sections[j] + " ");
                }
                LOGGER.debug("Sections: " + sectionsBuffer.toString());
            }
        }

        String subsections = deNull(request.getParameter("subsections"));
        // Only the literal "false" turns subsections off; a missing parameter or any other value,
        // such as "no", stores "true".
        if("false".equals(subsections)) {
            mQueryFields.put("subsections", subsections);
        } else {
            mQueryFields.put("subsections", "true");
        }

        // Get the date span to search
        String fromDate = deNull(request.getParameter("fromDate"));
        String toDate = deNull(request.getParameter("toDate"));

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("fromDate: " + fromDate);
            LOGGER.debug("toDate: " + toDate);
        }

        // The lower bound applies only when the trimmed value is exactly "on"; then the day, month
        // and year fields must all parse as int, and an absent field becomes "" and throws.
        if(fromDate.equals("on")) {
            int day =
            Integer.parseInt(deNull(request.getParameter("fromDay")));
            int month = Integer.parseInt(deNull(request.getParameter("fromMonth")));
            int year = Integer.parseInt(deNull(request.getParameter("fromYear")));

            Calendar fromCal = Calendar.getInstance();
            // Calendar months are zero-based, so fromMonth=0 means January and 11 December; the
            // default lenient Calendar rolls overflow forward, e.g. day 32 of month 0 lands on the
            // first day of month 1.
            fromCal.set(year, month, day, 0, 0, 0);
            // Clearing milliseconds makes the Timestamp exactly local midnight of the chosen day.
            fromCal.set(Calendar.MILLISECOND, 0);

            mQueryFields.put("from", new Timestamp(fromCal.getTime().getTime()));
            mQueryFields.put("searchfrom", "true");

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("From date: " + fromCal.getTime().toString());

        }

        if(toDate.equals("on")) {
            int day =
            Integer.parseInt(deNull(request.getParameter("toDay")));
            int month = Integer.parseInt(deNull(request.getParameter("toMonth")));
            int year = Integer.parseInt(deNull(request.getParameter("toYear")));

            Calendar toCal = Calendar.getInstance();
            // The upper bound is likewise midnight at the start of the chosen day, not its end.
            toCal.set(year, month, day, 0, 0, 0);
            toCal.set(Calendar.MILLISECOND, 0);

            mQueryFields.put("to", new Timestamp(toCal.getTime().getTime()));
            mQueryFields.put("searchto", "true");

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("To date: " + toCal.getTime().toString());

        }

        // Either explicit direction sorts on the publish date column and sets descendingsort;
        // anything else, including a missing parameter, sorts by score and leaves descendingsort
        // unset.
        String sort = request.getParameter("searchSort");
        // Sort order of result
        if("descending".equals(sort)) {
            mQueryFields.put("sortOrder", "ArticleMetaContent.publishdate");
            mQueryFields.put("descendingsort", "true");
        } else if("ascending".equals(sort)) {
            mQueryFields.put("sortOrder", "ArticleMetaContent.publishdate");
            mQueryFields.put("descendingsort", "false");
        } else {
            mQueryFields.put("sortOrder", "score");
        }

        // Maximum number of rows
        String maxRows = request.getParameter("maxSearchRows");
        if(!StringUtil.isEmpty(maxRows)) {
            mQueryFields.put("maxrows", maxRows);
        }

        // Articles to search; only published articles are searched
        request.getParameter("articleStates");
        // Fixed regardless of the request, so only published articles are searched.
        mQueryFields.put("articlestates", "published");

        // articletypes
        String[] articleTypeArray = request.getParameterValues("eceArticleType");
        String firstArticleType = deNull(request.getParameter("eceArticleType"));

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("eceArticleTypeArray: " + articleTypeArray );

        // Repeated eceArticleType values are joined with commas in request order, e.g. 3 and 5
        // become "3,5"; they are neither trimmed nor parsed.
        if(!firstArticleType.equals("")) {
            StringBuffer articleTypes = new StringBuffer();

            for(int i = 0; i < articleTypeArray.length; i++) {
                articleTypes.append(articleTypeArray[i]);
                if(i != articleTypeArray.length -1)
                    articleTypes.append(",");
            }
            mQueryFields.put("articletypes", articleTypes.toString());

            if(LOGGER.isDebugEnabled())
                LOGGER.debug("ArticleTypes: " + articleTypes.toString());
        }

        // live and priority are copied verbatim whenever present, even when empty.
        String live = request.getParameter("live");
        if(live != null) {
            mQueryFields.put("live", live);
        }
        String priority = request.getParameter("priority");
        if(priority != null) {
            mQueryFields.put("priority", priority);
        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("-------- Finished executing buildSearchQuery --------");
            LOGGER.debug("");
        }
    }

    public boolean isSectionSelected(int sectionId) {
        // Reads the stored request, so this throws NullPointerException if buildSearchQuery has
        // not run; values are parsed as int here although the build parses them as long, and a
        // non-numeric value throws.
        String[] sectionsArray = request.getParameterValues(P_SECTION);

        if(sectionsArray == null)
            return false;

        for(int i = 0; i < sectionsArray.length; i++) {
            if(sectionId == Integer.parseInt(sectionsArray[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * Both URL-parameter variants return null in this handler.
     */
    public String getUrlParams(String pageNo) {
        return null;
    }

    public String getUrlParams() {
        return null;
    }

    public void addParameter(String key, Object value) {
        mQueryFields.put(key, value);
    }

    public HashMap getLucyQuery() {
        return mQueryFields;
    }


    /**
     * Maps null to "" and trims everything else, so callers compare with "" instead of checking
     * for null.
     */
    private String deNull(String str) {
        if(str == null)
            return "";
        return str.trim();
    }
}
