/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a component's configuration from <code>&lt;name&gt;.properties</code> in a depot, keeping
 * the order of its keys.
 */
public class PropertyFileConfigurator implements Configurator {

    private final Depot mDepot;

    public PropertyFileConfigurator(Depot pDepot) {
        mDepot = pDepot;
    }

    public Map<String, String> getConfiguration(String pName) throws BusException {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        try (InputStream in = mDepot.getInputStreamFor(pName, "properties")) {
            if (in == null) {
                return null;
            }
            new Properties() {
                private static final long serialVersionUID = 1L;

                @Override
                public synchronized Object put(Object pKey, Object pValue) {
                    return result.put((String) pKey, ((String) pValue).trim());
                }
            }.load(in);
        } catch (IOException e) {
            throw new BusException("Can't read " + mDepot.describe(pName, "properties"), e);
        }
        return result;
    }

    @Override
    public String toString() {
        return "PropertyFileConfigurator over " + mDepot;
    }
}
