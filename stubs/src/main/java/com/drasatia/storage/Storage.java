/*
 * Stand-in for the content engine's storage API; see README.md.
 */
package com.drasatia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Binary resources kept as files under a root directory (key <code>rootDirectory</code>). The
 * path of a resource's URI (or, for an opaque URI such as <code>storage:a/b.jpg</code>, the part
 * after the scheme) names its file below the root. The meta headers come from the companion file
 * <code>&lt;file&gt;.properties</code> (such as <code>mime-type</code>,
 * <code>original-mime-type</code>, <code>file-name</code>), in the order written there;
 * <code>file-name</code> is the file's name when the companion does not give one.
 */
public class Storage {

    private static final String META_SUFFIX = ".properties";

    private Path mRootDirectory;

    public void setRootDirectory(String pRootDirectory) {
        mRootDirectory = Paths.get(pRootDirectory).toAbsolutePath().normalize();
    }

    /**
     * @param pURI the resource's URI.
     * @param pSubject on whose behalf it is read; the stand-in serves every subject.
     * @return the resource, or null when no file is stored for the URI.
     */
    public Resource get(URI pURI, Subject pSubject) throws IOException {
        if (mRootDirectory == null) {
            throw new IllegalStateException("Storage has no rootDirectory");
        }
        String path = pURI.isOpaque() ? pURI.getSchemeSpecificPart() : pURI.getPath();
        if (path == null) {
            return null;
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Path file = mRootDirectory.resolve(path).normalize();
        if (!file.startsWith(mRootDirectory) || !Files.isRegularFile(file)) {
            return null;
        }
        return new Resource(file);
    }

    /**
     * A stored resource: its data and its meta headers.
     */
    public static class Resource {

        private final Path mFile;

        Resource(Path pFile) {
            mFile = pFile;
        }

        /**
         * @return the stored data; the caller closes it.
         */
        public InputStream getData() throws IOException {
            return Files.newInputStream(mFile);
        }

        /**
         * @return the meta headers, in the order the companion file gives them.
         */
        public List<Header> getMeta() throws IOException {
            final List<Header> headers = new ArrayList<Header>();
            Path metaFile = mFile.resolveSibling(mFile.getFileName() + META_SUFFIX);
            if (Files.isRegularFile(metaFile)) {
                Properties ordered = new Properties() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public synchronized Object put(Object pKey, Object pValue) {
                        headers.removeIf(pHeader -> pHeader.getKey().equals(pKey));
                        headers.add(new Header((String) pKey, (String) pValue));
                        return super.put(pKey, pValue);
                    }
                };
                try (Reader reader = Files.newBufferedReader(metaFile, StandardCharsets.UTF_8)) {
                    ordered.load(reader);
                }
            }
            if (headers.stream().noneMatch(pHeader -> "file-name".equals(pHeader.getKey()))) {
                headers.add(new Header("file-name", mFile.getFileName().toString()));
            }
            return headers;
        }
    }

    /**
     * A meta header: a key and its value.
     */
    public static class Header {

        private final String mKey;

        private final String mValue;

        Header(String pKey, String pValue) {
            mKey = pKey;
            mValue = pValue;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }
}
