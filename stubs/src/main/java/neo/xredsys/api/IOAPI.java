/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

import neo.nursery.BusException;
import neo.nursery.GlobalBus;

/**
 * The way into the store.
 */
public final class IOAPI {

    private static final IOAPI API = new IOAPI();

    private IOAPI() {
    }

    public static IOAPI getAPI() {
        return API;
    }

    /**
     * @return the global component <code>/io/api/ObjectLoader</code>.
     * @throws IllegalStateException when the global bus can't give it.
     */
    public ObjectLoader getObjectLoader() {
        try {
            return (ObjectLoader) GlobalBus.getGlobalBus().lookup("/io/api/ObjectLoader");
        } catch (BusException e) {
            throw new IllegalStateException("No object loader: " + e.getMessage(), e);
        }
    }
}
