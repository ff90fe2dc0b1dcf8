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

    /**
     * Hands an event of the engine to each listener whose filter accepts it.
     */
    public void distributeEvent(IOEvent pEvent) throws Exception {
        Map<IOEventListener, IOEventFilter> listeners;
        synchronized (mListeners) {
            listeners = new LinkedHashMap<IOEventListener, IOEventFilter>(mListeners);
        }
        for (Map.Entry<IOEventListener, IOEventFilter> entry : listeners.entrySet()) {
            if (entry.getValue() == null || entry.getValue().acceptEvent(pEvent)) {
                entry.getKey().handleEvent(pEvent);
            }
        }
    }
}
