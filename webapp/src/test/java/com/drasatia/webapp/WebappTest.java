/*
 * Runs the webapp's wired servlets, filters and bus settings end to end over HTTP, each test
 * sending GETs through the shared sServer and checking status, headers or body text. All tests
 * share one running server, so state such as the JSP hit collector carries over between them. For
 * that reason the timer test reads the collector first and checks for one more hit than that
 * baseline, not an absolute count.
 */
package com.drasatia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import neo.nursery.GlobalBus;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The parts wired in web.xml and the bus configuration, tried over HTTP against the webapp.
 */
public class WebappTest extends BootstrappedWebappTest
{
    @Test
    public void applicationBusTakesTheFileLayerOverTheClassPathLayers() throws Exception
    {
        assertEquals("public key: file-layer-public-key\n", sServer.get("/captcha.jsp").text());
    }

    @Test
    public void requestBusSetsTheConfiguredRequestAttribute() throws Exception
    {
        assertEquals("greeting: Hello from the request bus\n", sServer.get("/request.jsp").text());
    }

    @Test
    public void busMadeServletAndFilterRunAsTheirComponents() throws Exception
    {
        WebappServer.Response redirect = sServer.get("/demo/eceRedirect?articleId=1");
        assertEquals(302, redirect.mStatus);
        assertTrue(redirect.header("Location"), redirect.header("Location").endsWith("/demo/article1.ece"));
        // the ProcessorFilter runs the bus's StandardProcessor before the page
        assertTrue(sServer.get("/processed/page.html").text().contains("Served through /processed/."));
    }

    @Test
    public void jarResourcesAreServedAndOtherPathsGoOn() throws Exception
    {
        assertEquals("Hello from a jar resource.\n", sServer.get("/jar/hello.txt").text());
        // A path with no matching jar resource is passed on down the chain and ends in a 404.
        assertEquals(404, sServer.get("/jar/none.txt").mStatus);
    }

    @Test
    public void topShowsThePathsServed() throws Exception
    {
        // This request comes first so that /top.txt has this path to list whatever ran before.
        sServer.get("/timed/page.html");
        String top = sServer.get("/top.txt").text();
        // The listing is tab separated and each line ends in CRLF, so the path is matched with a
        // leading tab and a trailing CRLF.
        assertTrue(top, top.startsWith("# %TIME\tPath (tab separated)\r\n") && top.contains("\t/timed/page.html\r\n"));
    }

    @Test
    public void timerCountsHitsAndThrottles() throws Exception
    {
        Object collector = GlobalBus.lookupSafe("/neo/io/stats/JspHitCollector");
        String before = collector.toString();
        // No other request is in flight, so the only active connection reported is this one.
        assertEquals("1", sServer.get("/timed/page.html").header("X-ECE-Active-Connections"));
        // the hit is counted once the chain has returned, which may be after the client has the page
        String counted = (Integer.parseInt(before.split(" ")[0]) + 1) + " hits";
        // Polls up to 100 times at 20 ms each, about two seconds, before the final assertion.
        for (int wait = 0; wait < 100 && !collector.toString().startsWith(counted); wait++)
        {
            Thread.sleep(20);
        }
        assertTrue(collector.toString(), collector.toString().startsWith(counted));

        WebappServer.Response busy = sServer.get("/busy/page.html");
        assertEquals(503, busy.mStatus);
        assertTrue(busy.text().contains("This throttle has no capacity."));
    }

    @Test
    public void textIsTrimmedAndGzipped() throws Exception
    {
        WebappServer.Response response = sServer.get("/text/page.html", "Accept-Encoding", "gzip");
        assertEquals("gzip", response.header("Content-Encoding"));
        // HttpURLConnection returns the gzip bytes undecoded, so the body is inflated here before
        // comparing.
        String text = new String(IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(response.mBody))),
                StandardCharsets.UTF_8);
        assertEquals("<html>\n<body>\n<p> Trimmed and gzipped. </p>\n</body>\n</html>\n", text);
    }

    @Test
    public void compositeFilterRunsTheConfiguredChain() throws Exception
    {
        WebappServer.Response response = sServer.get("/chain/page.html");
        // A header of 1 shows the timer ran inside the configured chain.
        assertEquals("1", response.header("X-ECE-Active-Connections"));
        assertEquals("<html>\n<body>\n<p>Served through /chain/.</p>\n</body>\n</html>\n", response.text());
    }
}
