/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * One hit: the fields of the article found, by name (docId, pubId, title, description, ...).
 */
public class SearchHit {

    private final Map<String, Object> mFields;

    public SearchHit(Map<String, Object> pFields) {
        mFields = pFields;
    }

    public Object getField(String pName) {
        return mFields.get(pName);
    }

    public Set listFields() {
        return Collections.unmodifiableSet(mFields.keySet());
    }
}
