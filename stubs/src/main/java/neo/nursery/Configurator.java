/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.util.Map;

/**
 * Gives a component's configuration: its keys and values, <code>$class</code> among them.
 */
public interface Configurator {

    /**
     * @param pName the component's name without a leading <code>/</code>.
     * @return the configuration in the order of its keys, or null when this configurator does not
     *         define the component.
     */
    Map<String, String> getConfiguration(String pName) throws BusException;
}
