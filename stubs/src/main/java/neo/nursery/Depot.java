/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where component definitions are read from. A definition is the resource
 * <code>name + "." + type</code>, the name without a leading <code>/</code>.
 */
public interface Depot {

    /** A nested depot for the URI, or null when there is none. */
    Depot getDepot(String pUri) throws BusException;

    /** The definition's content, or null when this depot has none. */
    InputStream getInputStreamFor(String pName, String pType) throws IOException;

    /** Where the definition is, for messages. */
    String describe(String pName, String pType);
}
