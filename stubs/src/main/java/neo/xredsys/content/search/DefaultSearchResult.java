/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A plain {@link SearchResult} over a list of hits.
 */
public class DefaultSearchResult implements SearchResult {

    private final List mHits;

    private final Map<String, Object> mMetaInfo = new LinkedHashMap<String, Object>();

    public DefaultSearchResult(List pHits) {
        mHits = pHits;
    }

    public int size() {
        return mHits.size();
    }

    public Object get(int pIndex) {
        return mHits.get(pIndex);
    }

    public void setMetaInfo(String pKey, Object pValue) {
        mMetaInfo.put(pKey, pValue);
    }

    public Set getMetaKeys() {
        return mMetaInfo.keySet();
    }

    public Object getMetaInfo(String pKey) {
        return mMetaInfo.get(pKey);
    }
}
