/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a component's configuration from <code>&lt;name&gt;.properties</code> in a depot, keeping
 * the order of its keys. <code>${name}</code> in a value is the system property of that name.
 */
public class PropertyFileConfigurator implements Configurator {

    private static final Pattern SYSTEM_PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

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
                    Matcher property = SYSTEM_PROPERTY.matcher(((String) pValue).trim());
                    StringBuffer value = new StringBuffer();
                    while (property.find()) {
                        property.appendReplacement(value,
                                Matcher.quoteReplacement(System.getProperty(property.group(1), property.group())));
                    }
                    return result.put((String) pKey, property.appendTail(value).toString());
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
