package com.drasatia.search;

import java.util.List;
import java.util.Set;

/**
 * A result page holds a list of {@link Result} objects representing a certain
 * page of hits on a full-text search (a hit of 120 rows might for instance be
 * split into eight pages, each holding 15 hits. This would be a given page in
 * the case a full text search returned a search result with 120 hits).
 * Extending {@link List} makes it possible to use #foreach directly in, for
 * instance, Velocity templates.
 * 
 * In addition to that, the page knows bottom/top range, page size, current page
 * number etc.
 */

public interface ResultPage extends List
{
    /**
     * @return the size of the current result page.
     */
    int getSize();

    /**
     * @return the hit offset, f.ex. 75 in a result length of 120 with 15 hits
     *         per page.
     */
    int getFromHits();

    /**
     * @return the last hit number on a given page, f.ex. 90 in a result lenght
     *         of 120 with 15 hits per page and the third result page (fromHits
     *         75 + 15 hits = 90).
     */
    int getToHits();

    /**
     * @return the total number of hits for a given full text search.
     */
    int getTotalHits();

    /**
     * @return the pagelength (number of hits per page).
     */
    int getPageLength();

    /**
     * @return the active page number.
     */
    int getPageNumber();

    /**
     * Returns the number of pages for a given result length and pagelength.
     * 
     * @return the number of pages.
     */
    int getNumberOfPages();

    /**
     * Gets the url for the given page number.
     * 
     * @param pPageNumber
     *            the page number starting at 1 and ending at
     *            {@link #getNumberOfPages()}.
     * @return the drasatia url.
     */
    String getUrl(int pPageNumber);

    /**
     * Returns the url for the page before the current one. For page no 3 this
     * will return the url to page 2.
     * 
     * @return the pre. url or <code>null</code> if {@link #getPrevious()}
     *         results in <code>false</code>.
     */
    String getPreviousUrl();

    /**
     * Checks if there is a previous page. For page no 3 this will return true.
     * For page no 1 this will return false no matter what the page length is.
     * 
     * @return the <code>true</code> if there is a previous page,
     *         <code>false</code> otherwise.
     */
    boolean getPrevious();

    /**
     * Returns the url for the page after the current one. For page no 5 this
     * will return the url to page 6.
     * 
     * @return the next url or <code>null</code> if {@link #getNext()}
     *         results in <code>false</code>.
     */
    String getNextUrl();

    /**
     * Checks if there is a next page. For page no 5 this will return true. For
     * page no == number of pages this will return false no matter what the page
     * length is.
     * 
     * @return the <code>true</code> if there is a next page, <code>false</code>
     *         otherwise.
     */
    boolean getNext();

    /**
     * Gets the page info keys.
     * 
     * @return a set with keys or <code>null</code> if no info exists.
     */
    Set<String> getPageInfoKeys();

    /**
     * Returns the page info object related to the given key.
     * 
     * @param pKey
     *            the page info key (usually something like chart)
     * @return the info object.
     */
    Object getPageInfo(String pKey);
}
