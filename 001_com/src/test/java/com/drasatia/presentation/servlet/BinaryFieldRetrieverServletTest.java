package com.drasatia.presentation.servlet;

import static org.junit.Assert.assertEquals;

import com.drasatia.servlet.Container;

import java.net.URI;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The servlet writes the stored data of the binary URI the engine's processors put on the request,
 * with the content type from its headers, when the cached copy is not newer than the content.
 */
public class BinaryFieldRetrieverServletTest {

    /** The global Storage component over src/test/resources/storage. */
    public static final String STORAGE = "nursery://global/test/Storage";

    /**
     * A new container per test instance; JUnit creates one instance for each test method, so each
     * test starts and stops its own server.
     */
    private final Container mContainer = new Container();

    @Before
    public void start() throws Exception {
        ServletHolder servlet = new ServletHolder(BinaryFieldRetrieverServlet.class);
        servlet.setInitParameter("storage", STORAGE);
        mContainer.mContext.addServlet(servlet, "/binary/*");
        mContainer.start();
    }

    @After
    public void stop() throws Exception {
        mContainer.stop();
    }

    /**
     * Each call sets all three attributes, so every request states its own URI and both times
     * instead of inheriting the previous call's.
     */
    private Container.Response get(String pName, Long pCacheLastModified, Long pContentLastModified)
            throws Exception {
        mContainer.mAttributes.put("com.drasatia.context.binary.uri", URI.create("storage:" + pName));
        mContainer.mAttributes.put("com.drasatia.cache.last.modified", pCacheLastModified);
        mContainer.mAttributes.put("com.drasatia.context.content.lastModified", pContentLastModified);
        return mContainer.request("GET", "/binary/" + pName);
    }

    @Test
    public void theContentTypeComesFromAnImageOriginalTypeElseTheMimeTypeElseTheFileName() throws Exception {
        Container.Response response = get("photo.bin", null, null);
        assertEquals("image/png", response.header("Content-Type"));
        assertEquals("PNG data", response.mBody);
        assertEquals("text/plain", get("scan.bin", null, null).header("Content-Type"));
        assertEquals("image/gif", get("logo.gif", null, null).header("Content-Type"));
    }

    @Test
    public void theDataIsWrittenOnlyWhenTheCacheIsNotNewerThanTheContent() throws Exception {
        // Equal times, 1000 and 1000, do not make the cache newer, so the data is written and the
        // modified flag is true.
        assertEquals("PNG data", get("photo.bin", 1000L, 1000L).mBody);
        assertEquals(Boolean.TRUE, mContainer.mSeen.get("com.drasatia.cache.modified"));
        // 1001 exceeds 1000, so the cached copy counts as newer: the body is empty, the
        // Content-Type header is still set, and the modified flag is false.
        Container.Response response = get("photo.bin", 1001L, 1000L);
        assertEquals("", response.mBody);
        assertEquals("image/png", response.header("Content-Type"));
        assertEquals(Boolean.FALSE, mContainer.mSeen.get("com.drasatia.cache.modified"));
    }
}
