/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

/**
 * A component bus: components by path name, created once per bus from its configuration, with
 * names it does not define going to the parent bus.
 */
public interface Bus {

    /**
     * @param pName the component's path, such as <code>/com/drasatia/servlet/StandardProcessor</code>;
     *            the leading <code>/</code> is optional.
     * @return the one instance of the component on this bus or a parent bus.
     * @throws BusException when no bus defines the name, or the component can't be made.
     */
    Object lookup(String pName) throws BusException;

    String getName();

    Bus getParent();
}
