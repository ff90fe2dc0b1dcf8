/*
 * Stand-in for the content engine's configuration API; see README.md.
 */
package neo.xredsys.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import neo.nursery.BusException;
import neo.nursery.GlobalBus;

/**
 * The publications' engine-side settings: the global component
 * <code>/neo/xredsys/config/Publications</code>, with a cache root directory per publication name
 * (key <code>rootDirectory.&lt;publication name&gt;</code>).
 */
public class Publications {

    private final Map<String, String> mRootDirectories = new HashMap<String, String>();

    public void addRootDirectory(String pPublicationName, String pDirectory) {
        mRootDirectories.put(pPublicationName, pDirectory);
    }

    /**
     * @throws IllegalArgumentException when no root directory is configured for the publication.
     * @throws IllegalStateException when the global bus can't give this component.
     */
    public static Support getSupportFor(String pPublicationName) {
        Publications publications;
        try {
            publications = (Publications) GlobalBus.getGlobalBus().lookup("/neo/xredsys/config/Publications");
        } catch (BusException e) {
            throw new IllegalStateException("No publication settings: " + e.getMessage(), e);
        }
        String directory = publications.mRootDirectories.get(pPublicationName);
        if (directory == null) {
            throw new IllegalArgumentException("No root directory configured for publication " + pPublicationName);
        }
        return new Support(directory.endsWith("/") || directory.endsWith(File.separator) ? directory
                : directory + File.separator);
    }

    /** One publication's settings. */
    public static class Support {

        private final String mRootDirectory;

        Support(String pRootDirectory) {
            mRootDirectory = pRootDirectory;
        }

        /** @return the cache root directory, ending with a separator. */
        public String getRootDirectory() {
            return mRootDirectory;
        }
    }
}
