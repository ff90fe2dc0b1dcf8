/*
 * Tests the request bus's life under a `RequestBusBootstrapper` in a mock servlet context rooted
 * at `src/test/resources/request-webapp`. The context is started before and destroyed after each
 * test. `requestInitialized` gives each request its own bus whose parent is the application bus,
 * and `requestDestroyed` removes that bus and the thread's current request. The remaining tests
 * check the error message of an unreadable configuration, and that the bus-made filter and servlet
 * fail in `init` when the bus lacks the named component.
 */
package com.drasatia.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.drasatia.servlet.nursery.FilterBootstrapper;
import com.drasatia.servlet.nursery.ServletBootstrapper;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestEvent;

import neo.nursery.Bus;
import neo.nursery.BusException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The request bus's life under a {@link RequestBusBootstrapper}, and the bus-made filter and
 * servlet failing when the bus has no such component.
 */
public class BusBootstrapperTest {

    /**
     * The file-system resource loader makes resource paths resolve to files under that directory.
     */
    private final MockServletContext mContext =
            new MockServletContext("src/test/resources/request-webapp", new FileSystemResourceLoader());

    private final RequestBusBootstrapper mBootstrapper = new RequestBusBootstrapper() {
        @Override
        protected String getApplicationBusConfigurationRoot() {
            return null;
        }
    };

    @Before
    public void startContext() {
        mBootstrapper.contextInitialized(new ServletContextEvent(mContext));
    }

    @After
    public void stopContext() {
        mBootstrapper.contextDestroyed(new ServletContextEvent(mContext));
    }

    @Test
    public void eachRequestHasItsOwnBusUntilItIsDestroyed() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(mContext);
        MockHttpServletRequest other = new MockHttpServletRequest(mContext);
        mBootstrapper.requestInitialized(new ServletRequestEvent(mContext, other));
        mBootstrapper.requestInitialized(new ServletRequestEvent(mContext, request));

        // The request's bus is the child of the application bus and is not the other request's
        // bus.
        Bus bus = RequestBus.getRequestBus(request);
        assertSame(ApplicationBus.getApplicationBus(mContext), bus.getParent());
        assertNotSame(bus, RequestBus.getRequestBus(other));
        // Looking up this component in the request's bus sets `greeting` on that request only.
        bus.lookup("/test/Attributes");
        assertEquals("hello", request.getAttribute("greeting"));
        assertNull(other.getAttribute("greeting"));

        mBootstrapper.requestDestroyed(new ServletRequestEvent(mContext, request));
        assertNull(RequestBus.getRequestBus(request));
        // After destruction, neither the request's bus nor the thread's current request is left
        // behind.
        assertNull(ThreadLocalServletRequest.getServletRequest());
    }

    @Test
    public void aConfigurationThatCannotBeReadIsNamedByItsPath() {
        // Every resource stream this context opens throws on its first read, so reading any
        // configuration fails.
        MockServletContext context = new MockServletContext() {
            @Override
            public InputStream getResourceAsStream(String pPath) {
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("unreadable");
                    }
                };
            }
        };
        try {
            WebappBus.createResourceConfigurator(context, "/WEB-INF/localconfig/").getConfiguration("test/Foo");
            fail();
        } catch (BusException e) {
            // The message names the context and the full path: the root, then the configuration
            // name, then `.properties`.
            assertEquals("Can't read Web application MockServletContext:/WEB-INF/localconfig/test/Foo.properties", e.getMessage());
        }
    }

    @Test
    public void aComponentTheBusLacksFailsTheFilterOrServlet() {
        try {
            // The filter name is looked up in the bus, and the `BusException` for a missing
            // component comes back as the cause of a `ServletException`.
            new FilterBootstrapper().init(new MockFilterConfig(mContext, "no/SuchFilter"));
            fail();
        } catch (ServletException e) {
            assertEquals(BusException.class, e.getCause().getClass());
        }
        try {
            new ServletBootstrapper().init(new MockServletConfig(mContext, "no/SuchServlet"));
            fail();
        } catch (ServletException e) {
            assertEquals(BusException.class, e.getCause().getClass());
        }
    }
}
