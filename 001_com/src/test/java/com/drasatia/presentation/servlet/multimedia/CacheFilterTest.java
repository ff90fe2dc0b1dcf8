/*
 * Puts CacheFilter in front of BinaryFieldRetrieverServlet in an embedded Container, with
 * publication 1 and a fixed content time in the container's attributes. start adds the filter with
 * name/value init parameter pairs, maps the servlet to every path and starts the server. get sets
 * the binary URI, or none, before each request. The tests check what the filter writes to disk,
 * which headers it adds, when it answers 304, and which requests count as cacheable, reading flags
 * the container recorded as seen.
 */
package com.drasatia.presentation.servlet.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.presentation.servlet.BinaryFieldRetrieverServlet;
import com.drasatia.presentation.servlet.BinaryFieldRetrieverServletTest;
import com.drasatia.servlet.Container;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import neo.nursery.GlobalBus;
import neo.xredsys.api.IOAPI;
import neo.xredsys.config.Publications;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.http.DateGenerator;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In front of the BinaryFieldRetrieverServlet, the CacheFilter stores what the servlet wrote when
 * it was stale, with its .md5, and serves the stored copy with its validators.
 */
public class CacheFilterTest {

    /** The content's last change, as the engine's pipeline gives it. */
    private static final long CONTENT_MODIFIED = 1500000000000L;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Container mContainer = new Container();

    /**
     * Init parameters arrive as alternating names and values; an odd count would throw
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private void start(String... pInitParameters) throws Exception {
        FilterHolder filter = new FilterHolder(CacheFilter.class);
        for (int i = 0; i < pInitParameters.length; i += 2) {
            filter.setInitParameter(pInitParameters[i], pInitParameters[i + 1]);
        }
        // Only REQUEST dispatches pass through the filter.
        mContainer.mContext.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder servlet = new ServletHolder(BinaryFieldRetrieverServlet.class);
        servlet.setInitParameter("storage", BinaryFieldRetrieverServletTest.STORAGE);
        mContainer.mContext.addServlet(servlet, "/");
        mContainer.mAttributes.put("com.drasatia.context.publication",
                IOAPI.getAPI().getObjectLoader().getPublicationById(1));
        mContainer.mAttributes.put("com.drasatia.context.content.lastModified", CONTENT_MODIFIED);
        mContainer.start();
    }

    @After
    public void stop() throws Exception {
        mContainer.stop();
    }

    private Container.Response get(String pBinary, String pPath, String... pHeaders) throws Exception {
        // A null binary gives a null URI, which the plain page requests use.
        mContainer.mAttributes.put("com.drasatia.context.binary.uri", pBinary == null ? null : URI.create("storage:" + pBinary));
        return mContainer.request("GET", pPath, pHeaders);
    }

    /** @return the file a URI is stored in under a directory. */
    private static File stored(String pDirectory, String pURI) {
        // The expected layout: the MD5 hex of the URI is the file name, inside a subdirectory
        // named by its first three characters. A hash beginning abc is stored in pDirectory + abc,
        // so pDirectory must end with a separator, as the calls below supply.
        String hash = DigestUtils.md5Hex(pURI);
        return new File(pDirectory + hash.substring(0, 3), hash);
    }

    @Test
    public void theBodyIsStoredWithItsMd5AndServedWithValidators() throws Exception {
        start("path", mFolder.getRoot().getPath());
        // The request path has a capital P, yet the stored file is later found under the hash of
        // /binary/photo.bin, so the key is expected in lower case.
        Container.Response response = get("photo.bin", "/binary/Photo.bin");
        assertEquals(200, response.mStatus);
        assertEquals("PNG data", response.mBody);
        assertEquals("image/png", response.header("Content-Type"));
        // max-age=60 is the header expected when no cache-control init parameter is given.
        assertEquals("public,max-age=60", response.header("Cache-Control"));
        // The ETag is the quoted MD5 hex of the body; the .md5 file holds the same hex without
        // quotes.
        String etag = "\"" + DigestUtils.md5Hex("PNG data") + "\"";
        assertEquals(etag, response.header("ETag"));
        String lastModified = response.header("Last-Modified");
        // Last-Modified carries the content time from the attributes, not the stored file's write
        // time.
        assertEquals(DateGenerator.formatDate(CONTENT_MODIFIED), lastModified);
        File file = stored(mFolder.getRoot().getPath() + "/demo/", "/binary/photo.bin");
        assertEquals("PNG data", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        assertEquals(DigestUtils.md5Hex("PNG data"),
                FileUtils.readFileToString(new File(file.getPath() + ".md5"), StandardCharsets.UTF_8));

        // Either validator alone, a matching ETag or the same Last-Modified date, yields 304.
        assertEquals(304, get("photo.bin", "/binary/photo.bin", "If-None-Match", etag).mStatus);
        assertEquals(304, get("photo.bin", "/binary/photo.bin", "If-Modified-Since", lastModified).mStatus);
        // the stored copy is newer than the content: the servlet writes nothing, the filter serves it
        response = get("photo.bin", "/binary/photo.bin");
        assertEquals("PNG data", response.mBody);
        assertEquals(Boolean.FALSE, mContainer.mSeen.get("com.drasatia.cache.modified"));
    }

    @Test
    public void withoutPathTheBodyGoesUnderThePublicationsRootDirectoryAndAnEmptyOneNowhere() throws Exception {
        ((Publications) GlobalBus.lookupSafe("/neo/xredsys/config/Publications")).addRootDirectory("demo",
                mFolder.getRoot().getPath());
        // With no path init parameter, the copy is expected below the root directory registered
        // for demo; cache-control replaces the default header value.
        start("cache-control", "private");
        assertEquals("private", get("photo.bin", "/binary/photo.bin").header("Cache-Control"));
        assertTrue(stored(Publications.getSupportFor("demo").getRootDirectory(), "/binary/photo.bin").isFile());

        // An empty body is not stored, even though the servlet reported the content as modified.
        Container.Response response = get("empty.txt", "/binary/empty.txt");
        assertEquals(Boolean.TRUE, mContainer.mSeen.get("com.drasatia.cache.modified"));
        assertEquals("", response.mBody);
        assertFalse(stored(Publications.getSupportFor("demo").getRootDirectory(), "/binary/empty.txt").exists());
    }

    @Test
    public void onlyDynamicPathsAndBinaryURIsAreCacheable() throws Exception {
        start("path", mFolder.getRoot().getPath());
        get(null, "/page.html");
        // A path outside /dynamic/ with no binary URI is not cacheable, so the cache time
        // attribute is never set.
        assertFalse(mContainer.mSeen.containsKey("com.drasatia.cache.last.modified"));
        get(null, "/dynamic/page.html");
        // Under /dynamic/ the attribute is set even without a binary URI, and with no stored copy
        // it is 0.
        assertEquals(0L, mContainer.mSeen.get("com.drasatia.cache.last.modified"));
    }
}
