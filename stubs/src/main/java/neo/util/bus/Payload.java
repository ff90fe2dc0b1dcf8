/*
 * Stand-in for the content engine's messaging API; see README.md.
 */
package neo.util.bus;

import java.util.Properties;

/**
 * A message for the engine's component bus: a name, the publication it concerns and its
 * properties.
 */
public class Payload {

    private final String mName;

    private final int mPublicationId;

    private final Properties mProperties;

    public Payload(String pName, int pPublicationId, Properties pProperties) {
        mName = pName;
        mPublicationId = pPublicationId;
        mProperties = pProperties;
    }

    @Override
    public String toString() {
        return mName + " (publication " + mPublicationId + ") " + mProperties;
    }
}
