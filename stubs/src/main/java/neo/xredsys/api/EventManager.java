/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the registered event listeners, each with its filter. A bus component
 * (<code>$class=neo.xredsys.api.EventManager</code>, no other keys).
 */
public class EventManager {

    private final Map<IOEventListener, IOEventFilter> mListeners =
            Collections.synchronizedMap(new LinkedHashMap<IOEventListener, IOEventFilter>());

    /**
     * @param pFilter the filter of the events the listener wants; null: all of them.
     */
    public void registerListener(IOEventListener pListener, IOEventFilter pFilter) {
        mListeners.put(pListener, pFilter);
    }

    public void unregisterListener(IOEventListener pListener) {
        mListeners.remove(pListener);
    }
}
