/*
 * Wraps one search hit as a Result. Each getter reads the hit's fields by key at call time, and
 * the link combines the given redirect URL with the hit's docId and pubId fields.
 */
package com.drasatia.search.impl;

import com.drasatia.search.Result;

import java.util.Set;

import neo.xredsys.content.search.SearchHit;

import org.apache.log4j.Category;

public class ResultImpl implements Result {

    public static final transient Category LOGGER = Category.getInstance(ResultImpl.class);

    private SearchHit searchHit;
	private final String redirectUrl;

	public ResultImpl(final SearchHit pSearchHit, final String pRedirectUrl) {
        searchHit = pSearchHit;
        redirectUrl = pRedirectUrl;
    }

    /**
     * Prefers the title field, then name. If neither key is listed, it logs a warning and returns
     * an empty string instead of null. A listed field holding a non-String value fails the cast.
     */
    public String getTitle() {
        if (this.getFieldNames().contains("title")) {
            return (String) searchHit.getField("title");
        } else if(this.getFieldNames().contains("name")) {
            return (String) searchHit.getField("name");
        } else {
            LOGGER.warn("Field 'title' or 'name' did not exist. Will return empty String.");
            return "";
        }
    }

    /**
     * Same fallback pattern as getTitle, with description tried before displayText.
     */
    public String getDescription() {
        if (this.getFieldNames().contains("description")) {
            return (String) searchHit.getField("description");
        } else if (this.getFieldNames().contains("displayText")){
            return (String) searchHit.getField("displayText");
        } else {
            LOGGER.warn("Field 'description' or 'displayText' did not exist. Will return empty String.");
            return "";
        }
    }

    public Object getField(String pFieldName) {
        return searchHit.getField(pFieldName);
    }

    public Set getFieldNames() {
        return searchHit.listFields();
    }

    public String getUrl()
    {
    	// Example: redirect URL /r with docId 7 and pubId 3 gives /r?articleId=7&pubId=3.
    	return this.redirectUrl + "?articleId=" + this.getDocumentId() + "&pubId=" + this.getPublicationId();
    }

	public String getPublicationId() {
        return (String) searchHit.getField("pubId");
    }

	public String getDocumentId() {
        return (String) searchHit.getField("docId");
    }

}
