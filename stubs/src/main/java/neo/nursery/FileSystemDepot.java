/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads definitions from files under a directory.
 */
public class FileSystemDepot implements Depot {

    private final File mDirectory;

    public FileSystemDepot(String pDirectory) {
        mDirectory = new File(pDirectory);
    }

    public Depot getDepot(String pUri) {
        return null;
    }

    public InputStream getInputStreamFor(String pName, String pType) throws IOException {
        File file = new File(mDirectory, pName + "." + pType);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    public String describe(String pName, String pType) {
        return new File(mDirectory, pName + "." + pType).getAbsolutePath();
    }

    @Override
    public String toString() {
        return "FileSystemDepot: " + mDirectory.getAbsolutePath();
    }
}
