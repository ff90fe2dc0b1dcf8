/*
 * Tests how search-form parameters become a query map. `DefaultSearchQueryHandler` reads the
 * `ece*` parameters into `getLucyQuery` and writes them back through `getUrlParams`.
 * `assertTheUrlGivesTheQueryAgain` builds a second handler from those URL parameters and expects
 * the same map, apart from the page number. `DBSearchQueryHandler` reads other parameter names and
 * gives no URL parameters. `describe` turns each map into a sorted string with dates and `long[]`
 * values made readable, so maps can be compared as text.
 */
package neo.util.taglib.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The request parameters of a search form become the query map and, for the default handler, the
 * URL parameters of the result pages, which must give the same query again.
 */
public class SearchQueryHandlerTest {

    @Test
    public void theDefaultHandlerMakesTheQueryAndUrlParametersThatGiveItAgain() throws Exception {
        // The expression is trimmed, so ` red car ` becomes `red car`. Months count from zero: 0
        // is January and 11 is December. The end date runs to 23:59:59 of its day. Ascending
        // becomes `by_date_asc`, exact becomes stem type `exact`, and `titleAndShort` becomes
        // `title_and_short`.
        DefaultSearchQueryHandler handler = build("eceExpr= red car &eceSection=3&eceSection=9"
                + "&eceFromDate=true&eceFromDay=1&eceFromMonth=0&eceFromYear=2024"
                + "&eceToDate=true&eceToDay=31&eceToMonth=11&eceToYear=2024&eceSort=ascending&eceExact=true"
                + "&eceField=titleAndShort&ecePage=2&eceMaxHits=10&eceSource=wire&eceMode=m&eceForm=f"
                + "&eceSearchEngineName=lucy");

        assertEquals("{articlestates=published, expression=red car, from=2024-01-01 00:00:00, pageNo=2,"
                + " searchEngineName=lucy, searchType=title_and_short, sections=[3, 9], sortOrder=by_date_asc,"
                + " stemType=exact, to=2024-12-31 23:59:59}", describe(handler.getLucyQuery()));
        // Spaces are encoded as `+`, and `ecePage` is not carried into the URL, which is why the
        // round trip drops `pageNo`.
        assertEquals("eceExpr=red+car&eceFromDate=true&eceFromDay=1&eceFromMonth=0&eceFromYear=2024"
                + "&eceToDate=true&eceToDay=31&eceToMonth=11&eceToYear=2024&eceSection=3&eceSection=9"
                + "&eceExact=true&eceSort=ascending&eceField=titleAndShort&eceMaxHits=10&eceSource=wire"
                + "&eceMode=m&eceForm=f&eceSearchEngineName=lucy", handler.getUrlParams());
        assertTheUrlGivesTheQueryAgain(handler);
        assertTrue(handler.isSectionSelected(9));
        assertFalse(handler.isSectionSelected(4));
    }

    @Test
    public void theAdvancedFieldsMakeTheExpressionWhenThereIsNoPlainOne() throws Exception {
        // With no plain `eceExpr`, the advanced fields are combined. All of `a b` gives `(+a +b)`,
        // exact `c d` gives `("c d")`, any of `e f` gives `(e f)` and not `g` gives `-g`, all
        // joined with `AND`. `eceExact=false` gives stem type `stemmed`.
        DefaultSearchQueryHandler handler = build("eceExprAll=a b&eceExprExact=c d&eceExprOr=e f&eceExprNot=g"
                + "&eceSort=maxDateSorted&eceMaxDateSortedHits=50&eceMaxDateSortedHitsOrder=ascending&eceExact=false");

        assertEquals("{articlestates=published, expression=(+a +b) AND (\"c d\") AND (e f) AND -g,"
                + " maxDateSortedHits=50, sortOrder=by_date_asc, stemType=stemmed}", describe(handler.getLucyQuery()));
        // The combined expression is written to the URL as `eceExpr`, encoded, alongside the
        // advanced fields it came from.
        assertEquals("eceExpr=%28%2Ba+%2Bb%29+AND+%28%22c+d%22%29+AND+%28e+f%29+AND+-g&eceExprAll=a+b"
                + "&eceExprExact=c+d&eceExprOr=e+f&eceExprNot=g&eceExact=false&eceSort=maxDateSorted"
                + "&eceMaxDateSortedHits=50&eceMaxDateSortedHitsOrder=ascending", handler.getUrlParams());
        assertTheUrlGivesTheQueryAgain(handler);
        assertFalse(handler.isSectionSelected(3));
    }

    @Test
    public void theDbHandlerMakesTheQueryMap() throws Exception {
        DBSearchQueryHandler handler = new DBSearchQueryHandler();
        handler.buildSearchQuery(request("expression=red&eceSection=3&eceSection=9&subsections=false"
                + "&fromDate=on&fromDay=1&fromMonth=0&fromYear=2024&toDate=on&toDay=31&toMonth=11&toYear=2024"
                + "&searchSort=descending&maxSearchRows=20&eceArticleType=2&eceArticleType=7&live=&priority=1"));

        // Unlike the default handler, the database handler ends the `to` date at 00:00:00. It
        // joins article types as `2,7`, turns descending into `descendingsort=true` with the
        // publish-date sort column, and keeps the empty `live` value as an empty string.
        assertEquals("{articlestates=published, articletypes=2,7, descendingsort=true, expression=red,"
                + " from=2024-01-01 00:00:00, live=, maxrows=20, priority=1, searchEngineName=oracleSearchEngine,"
                + " searchfrom=true, searchto=true, sections=[3, 9], sortOrder=ArticleMetaContent.publishdate,"
                + " subsections=false, to=2024-12-31 00:00:00}", describe(handler.getLucyQuery()));
        assertNull(handler.getUrlParams());
        assertTrue(handler.isSectionSelected(3));
        assertFalse(handler.isSectionSelected(4));

        handler = new DBSearchQueryHandler();
        // An empty request still gives published articles, the search engine name, score ordering
        // and subsections included.
        handler.buildSearchQuery(request(""));
        assertEquals("{articlestates=published, searchEngineName=oracleSearchEngine, sortOrder=score,"
                + " subsections=true}", describe(handler.getLucyQuery()));
    }

    private static void assertTheUrlGivesTheQueryAgain(DefaultSearchQueryHandler pHandler) throws Exception {
        // Copied into a new map so removing `pageNo` does not touch the handler's own query.
        Map<Object, Object> query = new TreeMap<Object, Object>(pHandler.getLucyQuery());
        query.remove("pageNo");
        assertEquals(describe(query), describe(build(pHandler.getUrlParams()).getLucyQuery()));
    }

    private static DefaultSearchQueryHandler build(String pQuery) throws Exception {
        DefaultSearchQueryHandler handler = new DefaultSearchQueryHandler();
        handler.buildSearchQuery(request(pQuery));
        return handler;
    }

    /**
     * Splits the query at `&` and each pair at its first `=`, then decodes only the value, so `+`
     * becomes a space. Empty pairs are skipped, so `""` gives a request without parameters, but a
     * pair with no `=` throws.
     */
    private static MockHttpServletRequest request(String pQuery) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (String pair : pQuery.split("&")) {
            if (!pair.isEmpty()) {
                String[] nameAndValue = pair.split("=", 2);
                request.addParameter(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
            }
        }
        return request;
    }

    /** The map with its dates to the second and its arrays as lists, in key order. */
    private static String describe(Map<?, ?> pQuery) {
        // Sorting the keys in a tree map makes the string independent of the source map's order.
        Map<Object, Object> described = new TreeMap<Object, Object>();
        for (Map.Entry<?, ?> entry : pQuery.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Date) {
                // Dates are formatted to the second in the default time zone, the same zone the
                // expected strings assume.
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            } else if (value instanceof long[]) {
                value = Arrays.toString((long[]) value);
            }
            described.put(entry.getKey(), value);
        }
        return described.toString();
    }
}
