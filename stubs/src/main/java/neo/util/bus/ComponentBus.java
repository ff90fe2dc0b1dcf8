/*
 * Stand-in for the content engine's messaging API; see README.md.
 */
package neo.util.bus;

import org.apache.log4j.Logger;

/**
 * Where payloads go to the rest of the engine. The stand-in has no other engine nodes, so it
 * logs each payload it is given.
 */
public final class ComponentBus {

    private static final ComponentBus INSTANCE = new ComponentBus();

    private final Logger mLogger = Logger.getLogger(ComponentBus.class);

    private ComponentBus() {
    }

    public static ComponentBus getInstance() {
        return INSTANCE;
    }

    /**
     * Sends a payload on: logs it.
     */
    public void distributePayload(Payload pPayload) {
        mLogger.info("Payload " + pPayload);
    }
}
