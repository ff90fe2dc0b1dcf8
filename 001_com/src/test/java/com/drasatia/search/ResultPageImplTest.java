/*
 * Builds ResultPageImpl over a DefaultSearchResult of numbered hits, all in publication 1, with
 * ten hits per page. The page helper gives the hits docIds from 1 up to the count, so a result's
 * URL shows which hit it is. The tests check the page's hit range, page count, previous and next
 * flags, and how page links are clamped.
 */
package com.drasatia.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.search.impl.ResultPageImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.content.search.DefaultSearchResult;
import neo.xredsys.content.search.SearchHit;

import org.junit.Test;

/**
 * A result page shows the hits of its page number, counts its pages rounding up and clamps the
 * page numbers of its links into the pages there are.
 */
public class ResultPageImplTest {

    private static ResultPageImpl page(int pHits, String pBaseUrl, int pPageNumber) {
        List<SearchHit> hits = new ArrayList<SearchHit>();
        for (int i = 1; i <= pHits; i++) {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("docId", String.valueOf(i));
            fields.put("pubId", "1");
            hits.add(new SearchHit(fields));
        }
        // 10 is the page size: 25 hits make 3 pages, the last holding hits 21 to 25.
        return new ResultPageImpl(new DefaultSearchResult(hits), pBaseUrl, "/demo/eceRedirect", 10, pPageNumber);
    }

    @Test
    public void theLastPageHoldsTheRestOfTheHits() {
        ResultPageImpl page = page(25, "/s.do?method=navigate", 3);
        assertEquals(21, page.getFromHits());
        assertEquals(25, page.getToHits());
        assertEquals(5, page.size());
        assertEquals(3, page.getNumberOfPages());
        assertEquals("/demo/eceRedirect?articleId=21&pubId=1", ((Result) page.get(0)).getUrl());
        assertTrue(page.getPrevious());
        assertFalse(page.getNext());
        // 20 hits fill exactly 2 pages, with no extra page; page 4 of 25 hits lies past the end
        // and is empty.
        assertEquals(2, page(20, "/s.do", 1).getNumberOfPages());
        assertEquals(0, page(25, "/s.do", 4).size());
    }

    @Test
    public void pageLinksAreClampedIntoThePages() {
        ResultPageImpl page = page(25, "/s.do?method=navigate", 3);
        assertEquals("/s.do?method=navigate&pageNumber=1", page.getUrl(0));
        // A page number of 9 is clamped down to the last page, 3, just as 0 was raised to 1.
        assertEquals("/s.do?method=navigate&pageNumber=3", page.getUrl(9));
        // On the last page, the next link points at that same page, 3.
        assertEquals("/s.do?method=navigate&pageNumber=3", page.getNextUrl());
        // With no query in the base URL, pageNumber is joined with a question mark rather than an
        // ampersand.
        assertEquals("/s.do?pageNumber=2", page(25, "/s.do", 1).getNextUrl());
    }
}
