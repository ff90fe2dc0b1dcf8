package com.drasatia.presentation.servlet.multimedia;

import static org.junit.Assert.assertEquals;

import com.drasatia.servlet.Container;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.http.DateGenerator;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resolver serves the image version an earlier filter resolved: a resource it includes or a
 * file it streams; a stop attribute ends the request, and without either the chain goes on.
 */
public class ImageVersionResolverTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Container mContainer = new Container();

    /** Writes what it was asked for: the included path, or the request's own. */
    private static ServletHolder echo() {
        // The servlet container sets the include servlet path attribute only during an include, so
        // "included /versions" means the resolver included the resource and "chain" means the
        // request reached this servlet directly.
        return new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
                Object included = pRequest.getAttribute("javax.servlet.include.servlet_path");
                pResponse.getWriter().print(included != null ? "included " + included : "chain");
            }
        });
    }

    @Before
    public void start() throws Exception {
        mContainer.mContext.addFilter(ImageVersionResolver.class, "/images/*", EnumSet.of(DispatcherType.REQUEST));
        mContainer.mContext.addServlet(echo(), "/versions/*");
        mContainer.mContext.addServlet(echo(), "/images/*");
        mContainer.start();
    }

    @After
    public void stop() throws Exception {
        mContainer.stop();
    }

    private File file() throws IOException {
        File file = mFolder.newFile("photo-w100.jpg");
        FileUtils.writeStringToFile(file, "JPEG data", StandardCharsets.UTF_8);
        // The time has 123 extra milliseconds; HTTP dates carry whole seconds, so Last-Modified is
        // expected as 1500000000000.
        file.setLastModified(1500000000123L);
        mContainer.mAttributes.put(ImageVersionResolver.ATTRIB_FILE, file);
        return file;
    }

    @Test
    public void theResourceIsIncluded() throws Exception {
        file();
        // Both a file and a resource are set here, and the resource wins: it is included rather
        // than the file streamed.
        mContainer.mAttributes.put(ImageVersionResolver.ATTRIB_RESOURCE, "/versions/photo-w100.jpg");
        assertEquals("included /versions", mContainer.request("GET", "/images/photo.jpg").mBody);
    }

    @Test
    public void theFileIsStreamedWithLastModifiedOr304() throws Exception {
        file();
        Container.Response response = mContainer.request("GET", "/images/photo.jpg");
        assertEquals(200, response.mStatus);
        assertEquals("JPEG data", response.mBody);
        String lastModified = DateGenerator.formatDate(1500000000000L);
        assertEquals(lastModified, response.header("Last-Modified"));
        // Sending back the exact Last-Modified value yields 304.
        assertEquals(304, mContainer.request("GET", "/images/photo.jpg", "If-Modified-Since", lastModified).mStatus);
    }

    @Test
    public void aFileAnswersOptionsAndRefusesOtherMethods() throws Exception {
        file();
        Container.Response response = mContainer.request("OPTIONS", "/images/photo.jpg");
        assertEquals(200, response.mStatus);
        // OPTIONS answers 200 with an empty body and an Allow header naming only GET and OPTIONS;
        // PUT below is refused with 405.
        assertEquals("GET, OPTIONS", response.header("Allow"));
        assertEquals("", response.mBody);
        assertEquals(405, mContainer.request("PUT", "/images/photo.jpg").mStatus);
    }

    @Test
    public void theStopAttributeEndsTheRequestAndWithNothingResolvedTheChainGoesOn() throws Exception {
        // With no attribute set, the resolver passes the request on and the echo servlet answers
        // "chain".
        assertEquals("chain", mContainer.request("GET", "/images/photo.jpg").mBody);
        file();
        mContainer.mAttributes.put(ImageVersionResolver.STOP_FILTER_CHAIN, Boolean.TRUE);
        // The stop flag ends the request with an empty body even though a file is set.
        assertEquals("", mContainer.request("GET", "/images/photo.jpg").mBody);
    }
}
