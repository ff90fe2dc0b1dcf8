/*
 * Stand-in for the content engine's cache API; see README.md.
 */
package neo.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects kept in memory by key until the cache is flushed.
 *
 * @param <K> the key type.
 * @param <V> the value type.
 */
public class Cache<K, V> {

    private final Map<Object, V> mObjects = new ConcurrentHashMap<Object, V>();

    /**
     * @return the object kept under pKey, or null.
     */
    public V getObject(Object pKey) {
        return pKey == null ? null : mObjects.get(pKey);
    }

    /**
     * Keeps pValue under pKey, replacing what was kept there; a null value removes the key.
     */
    public void addObject(K pKey, V pValue) {
        if (pValue == null) {
            mObjects.remove(pKey);
        } else {
            mObjects.put(pKey, pValue);
        }
    }

    /**
     * Forgets every object.
     */
    public void flushCache() {
        mObjects.clear();
    }

    @Override
    public String toString() {
        return "Cache of " + mObjects.size() + " objects";
    }
}
