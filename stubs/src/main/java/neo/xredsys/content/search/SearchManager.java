/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.util.HashMap;
import java.util.Map;

import neo.nursery.GlobalBus;

/**
 * Gives the search engines by name: the global component
 * <code>/neo/io/content/search/SearchManager</code>, with keys
 * <code>engine.&lt;name&gt;=/path/of/engine</code> and <code>defaultEngine=/path/of/engine</code>
 * (for an empty name). When the global bus has none, a manager without engines.
 */
public class SearchManager {

    private static final SearchManager NONE = new SearchManager();

    private final Map<String, SearchEngine> mEngines = new HashMap<String, SearchEngine>();

    private SearchEngine mDefaultEngine;

    public static SearchManager getInstance() {
        Object manager = GlobalBus.lookupSafe("/neo/io/content/search/SearchManager");
        return manager != null ? (SearchManager) manager : NONE;
    }

    public void addEngine(String pName, SearchEngine pEngine) {
        mEngines.put(pName, pEngine);
    }

    public void setDefaultEngine(SearchEngine pEngine) {
        mDefaultEngine = pEngine;
    }

    /**
     * @param pName the engine's name; null or empty: the default engine.
     * @return the engine, or null when none has that name.
     */
    public SearchEngine getSearchEngine(String pName) {
        return pName == null || pName.length() == 0 ? mDefaultEngine : mEngines.get(pName);
    }
}
