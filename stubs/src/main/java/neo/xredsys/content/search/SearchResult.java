/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.util.Set;

/**
 * The hits of a search, best first, with information about the search.
 */
public interface SearchResult {

    int size();

    /** @return the {@link SearchHit} at the index. */
    Object get(int pIndex);

    Set getMetaKeys();

    Object getMetaInfo(String pKey);
}
