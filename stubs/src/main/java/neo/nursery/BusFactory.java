/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

/**
 * Makes and destroys buses.
 */
public final class BusFactory {

    private BusFactory() {
    }

    /**
     * @param pParent the bus asked for the names this one does not define; may be null.
     */
    public static Bus createBus(Configurator pConfigurator, Bus pParent, ClassLoader pClassLoader, String pName) {
        return new NurseryBus(pConfigurator, pParent, pClassLoader, pName);
    }

    /**
     * Stops the services the bus started, the last started first. A null bus is ignored.
     */
    public static void destroyBus(Bus pBus) {
        if (pBus instanceof NurseryBus) {
            ((NurseryBus) pBus).destroy();
        }
    }
}
