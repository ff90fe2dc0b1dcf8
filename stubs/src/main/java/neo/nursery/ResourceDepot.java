/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.io.InputStream;
import java.net.URL;

/**
 * Reads definitions from the class path under a prefix such as
 * <code>com/drasatia/servlet/default-config/</code>.
 */
public class ResourceDepot implements Depot {

    private final ClassLoader mClassLoader;

    private final String mPrefix;

    public ResourceDepot(ClassLoader pClassLoader, String pPrefix) {
        mClassLoader = pClassLoader;
        mPrefix = pPrefix;
    }

    public Depot getDepot(String pUri) {
        return null;
    }

    public InputStream getInputStreamFor(String pName, String pType) {
        return mClassLoader.getResourceAsStream(mPrefix + pName + "." + pType);
    }

    public String describe(String pName, String pType) {
        URL url = mClassLoader.getResource(mPrefix + pName + "." + pType);
        return url == null ? "classpath:" + mPrefix + pName + "." + pType : url.toString();
    }

    @Override
    public String toString() {
        return "ResourceDepot: classpath:" + mPrefix;
    }
}
