/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

/**
 * The engine's own bus, the parent of every application bus. Its one layer is
 * <code>global-config/</code> on the class path.
 */
public final class GlobalBus {

    private static Bus sGlobalBus;

    private GlobalBus() {
    }

    public static synchronized Bus getGlobalBus() throws BusException {
        if (sGlobalBus == null) {
            ClassLoader classLoader = GlobalBus.class.getClassLoader();
            sGlobalBus = BusFactory.createBus(new CachingConfigurator(new PropertyFileConfigurator(
                    new ResourceDepot(classLoader, "global-config/"))), null, classLoader, "Global");
        }
        return sGlobalBus;
    }

    /**
     * @return the component, or null when the name is null or the global bus can't give it.
     */
    public static Object lookupSafe(String pName) {
        if (pName == null) {
            return null;
        }
        try {
            return getGlobalBus().lookup(pName);
        } catch (BusException e) {
            return null;
        }
    }
}
