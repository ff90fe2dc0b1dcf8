/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads each component's configuration once from the configurator it was given and keeps it,
 * an undefined component included.
 */
public class CachingConfigurator implements Configurator {

    private static final Map<String, String> UNDEFINED = Collections.emptyMap();

    private final Configurator mConfigurator;

    private final Map<String, Map<String, String>> mCache = new ConcurrentHashMap<String, Map<String, String>>();

    public CachingConfigurator(Configurator pConfigurator) {
        mConfigurator = pConfigurator;
    }

    public Map<String, String> getConfiguration(String pName) throws BusException {
        Map<String, String> result = mCache.get(pName);
        if (result == null) {
            result = mConfigurator.getConfiguration(pName);
            mCache.put(pName, result == null ? UNDEFINED : Collections.unmodifiableMap(result));
        }
        return result == UNDEFINED ? null : result;
    }
}
