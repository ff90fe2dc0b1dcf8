package neo.util.taglib.search;

import java.util.HashMap;

import javax.servlet.ServletRequest;

/**
 * Will parse the search parameters.
 * SearchQueryHandler 'parses' the parameters and put them into a HashMap that
 * will be used by 'Lucy'.
 */
public interface SearchQueryHandler {
    /**
     * Build the search query.
     * Get parameters from the request.
     */
    void buildSearchQuery(ServletRequest request);

    /**
     * This is used to add a parameter in the query HashMap manually from the delivery page.
     */
    void addParameter(String key, Object value);

    /**
     * Returns the HashMap whose subsequent structure depends on the implementation.
     */
    HashMap getLucyQuery();

    /**
     * Get url parameters.
     * This doesn't include page number.
     */
    String getUrlParams();

    /**
     * Not implemented. Will return null.
     */
    String getUrlParams(String pageNo);

    /**
     * Check the request parameters whether the section is selected for the search or not.
     */
    boolean isSectionSelected(int sectionId);
}
