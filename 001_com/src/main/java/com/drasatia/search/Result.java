package com.drasatia.search;

import java.util.Set;

/**
 * Represents a search result hit.
 */

public interface Result
{
    /**
     * Returns the title or null if the title isn't known.
     * 
     * @return the title.
     */
    String getTitle();

    /**
     * Returns the description or null if the description isn't known.
     * 
     * @return the desciption.
     */
    String getDescription();

    /**
     * Returns a field from a search result.
     * 
     * @param pId
     *            the field id.
     * @return the field value or <code>null</code> if no field was found.
     */
    Object getField(String pId);

    /**
     * Gets all field names.
     * 
     * @return the field names or <code>null</code> if no fields were found.
     */
    Set<String> getFieldNames();

    /**
     * Gets the search hits drasatia url.
     * 
     * @return the drasatia url.
     */
    String getUrl();

    /**
     * Gets the publication id.
     * 
     * @return the publication id.
     */
    String getPublicationId();

    /**
     * Gets the document id of the hit.
     * 
     * @return the document id or <code>-1</code> if no document id is known.
     */
    String getDocumentId();
}
