/*
 * Runs ECEProfileFilter inside an embedded Container whose servlets nest includes. /outer includes
 * /inner twice. /inner prints a word. /broken throws. /front includes /inner, then /broken with
 * the failure caught, then /inner again. Each test sets context attributes naming a statistics
 * source and an aggregator, makes a request, and then reads the text of the global
 * /neo/io/reports/Statistics component. That component is shared, and lines from earlier requests
 * remain in it, so the tests check with contains and never compare whole text.
 */
package com.drasatia.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.GlobalBus;
import neo.util.servlet.RequestInfo;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ECEProfileFilter, on a request and its includes, makes one call tree and hands it to
 * /neo/io/reports/Statistics, once the engine has put a statistics source on the context.
 */
public class ECEProfileFilterTest {

    private final Container mContainer = new Container();

    private ServletContext mContext;

    @Before
    public void start() throws Exception {
        // Mapping INCLUDE as well as REQUEST lets the filter see each include as a nested call;
        // with only REQUEST, /inner would never be counted.
        mContainer.mContext.addFilter(ECEProfileFilter.class, "/*",
                EnumSet.of(DispatcherType.REQUEST, DispatcherType.INCLUDE));
        mContainer.mContext.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse)
                    throws IOException, ServletException {
                pRequest.getRequestDispatcher("/inner").include(pRequest, pResponse);
                // Two includes of the same path are what produce the "/inner: 2 calls" line below.
                pRequest.getRequestDispatcher("/inner").include(pRequest, pResponse);
            }
        }), "/outer");
        mContainer.mContext.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
                pResponse.getWriter().print("inner;");
            }
        }), "/inner");
        mContainer.mContext.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) {
                throw new IllegalStateException("broken");
            }
        }), "/broken");
        mContainer.mContext.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse)
                    throws IOException, ServletException {
                pRequest.getRequestDispatcher("/inner").include(pRequest, pResponse);
                try {
                    // Catching the failure lets /front finish normally, so /broken counts as
                    // aborted while /front does not.
                    pRequest.getRequestDispatcher("/broken").include(pRequest, pResponse);
                } catch (IllegalStateException e) {
                    pResponse.getWriter().print("skipped;");
                }
                pRequest.getRequestDispatcher("/inner").include(pRequest, pResponse);
            }
        }), "/front");
        mContainer.start();
        // The context is taken after start so tests can set attributes on the running context
        // before each request.
        mContext = mContainer.mContext.getServletContext();
    }

    @After
    public void stop() throws Exception {
        mContainer.stop();
    }

    private String statisticsAfterGet() throws Exception {
        // The body check confirms that both includes actually ran before the statistics are read.
        assertEquals("inner;inner;", mContainer.request("GET", "/outer").mBody);
        return GlobalBus.lookupSafe("/neo/io/reports/Statistics").toString();
    }

    @Test
    public void nestedCallsMakeOneTreeGroupedByTheAggregatorElseThePublication() throws Exception {
        // This names the statistics source; the last test shows that without it nothing is
        // collected.
        mContext.setAttribute(RequestInfo.FACTORY_TOKEN, "/neo/io/reports/StatisticsSource");
        mContext.setAttribute("com.drasatia.publication.name", "demo");
        mContext.setAttribute(RequestInfo.AGGREGATOR_TOKEN, "front");
        String statistics = statisticsAfterGet();
        // "/TOP" is the root of the tree above /outer, and every line carries the aggregator name
        // "front" as its group.
        assertTrue(statistics, statistics.contains("front /TOP: 1 calls, 0 aborted"));
        assertTrue(statistics, statistics.contains("front /outer: 1 calls, 0 aborted"));
        assertTrue(statistics, statistics.contains("front /inner: 2 calls, 0 aborted"));
        assertTrue(statistics, !statistics.contains("demo "));

        // Without an aggregator, the publication name "demo" becomes the group; the "front" lines
        // from the first request stay in the statistics.
        mContext.removeAttribute(RequestInfo.AGGREGATOR_TOKEN);
        statistics = statisticsAfterGet();
        assertTrue(statistics, statistics.contains("demo /outer: 1 calls, 0 aborted"));
        assertTrue(statistics, statistics.contains("front /outer: 1 calls, 0 aborted"));
    }

    @Test
    public void aCallThatFailsIsStillEnded() throws Exception {
        mContext.setAttribute(RequestInfo.FACTORY_TOKEN, "/neo/io/reports/StatisticsSource");
        mContext.setAttribute(RequestInfo.AGGREGATOR_TOKEN, "failing");
        // The servlet's exception becomes a 500, yet the call is still counted; the aborted count
        // is not checked here.
        assertEquals(500, mContainer.request("GET", "/broken").mStatus);
        String statistics = GlobalBus.lookupSafe("/neo/io/reports/Statistics").toString();
        assertTrue(statistics, statistics.contains("failing /broken: 1 calls"));
    }

    @Test
    public void anIncludeThatFailsUnderAPageThatGoesOnIsCountedAsAborted() throws Exception {
        mContext.setAttribute(RequestInfo.FACTORY_TOKEN, "/neo/io/reports/StatisticsSource");
        mContext.setAttribute(RequestInfo.AGGREGATOR_TOKEN, "kiosk");
        assertEquals("inner;skipped;inner;", mContainer.request("GET", "/front").mBody);
        String statistics = GlobalBus.lookupSafe("/neo/io/reports/Statistics").toString();
        assertTrue(statistics, statistics.contains("kiosk /broken: 1 calls, 1 aborted"));
        assertTrue(statistics, statistics.contains("kiosk /front: 1 calls, 0 aborted"));
    }

    @Test
    public void withoutAStatisticsSourceNothingIsCollected() throws Exception {
        // Without a factory token the statistics text must be unchanged by a request, so it is
        // captured first.
        String before = GlobalBus.lookupSafe("/neo/io/reports/Statistics").toString();
        assertEquals(before, statisticsAfterGet());
    }
}
