/*
 * Builds a separate Bus for each servlet request, inheriting from the application bus, and keeps
 * the current request in a thread local while it lives. contextInitialized must run first, because
 * it stores the layered request configurator in the servlet context. requestInitialized reads that
 * configurator, creates a bus with a random UUID in its name and stores the bus as a request
 * attribute. requestDestroyed removes and destroys that bus and clears the thread local.
 * contextDestroyed drops the shared configurator.
 */
package com.drasatia.servlet;

import java.util.UUID;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;

import neo.nursery.Bus;
import neo.nursery.BusFactory;
import neo.nursery.CachingConfigurator;
import neo.nursery.Configurator;
import neo.nursery.MultipleConfigurator;

public class RequestBus extends WebappBus
{
    private static final String ATTRIBUTE_BUS_INSTANCE =
        RequestBus.class.getName();
    /**
     * The configurator is stored under this key on the servlet context, not on the request, so all
     * requests of one application share it.
     */
    private static final String ATTRIBUTE_BUS_INSTANCE_CACHE =
        ATTRIBUTE_BUS_INSTANCE + ".cache";

    public static Bus getRequestBus(ServletRequest pRequest)
    {
        // Returns null outside the span between requestInitialized and requestDestroyed, since the
        // attribute is only set in that span.
        return (Bus) pRequest.getAttribute(ATTRIBUTE_BUS_INSTANCE);
    }

    static void requestInitialized(ServletRequestEvent pServletRequestEvent)
    {
        // Set before the bus is built, so code that reads ThreadLocalServletRequest while the bus
        // is created already finds this request.
        ThreadLocalServletRequest.setServletRequest(pServletRequestEvent
                .getServletRequest());

        // The parent is the application bus, which is created on demand here if it is absent. The
        // UUID makes each request bus name distinct.
        Bus result =
            BusFactory
                .createBus(
                    (Configurator) pServletRequestEvent
                        .getServletContext()
                        .getAttribute(
                            ATTRIBUTE_BUS_INSTANCE_CACHE),
                    ApplicationBus.getApplicationBus(pServletRequestEvent
                        .getServletContext()),
                    RequestBus.class.getClassLoader(),
                    "Request-" + UUID.randomUUID());
        pServletRequestEvent.getServletRequest().setAttribute(
            ATTRIBUTE_BUS_INSTANCE,
            result);
    }

    static void requestDestroyed(ServletRequestEvent pServletRequestEvent)
    {
        Bus bus =
            (Bus) pServletRequestEvent.getServletRequest().getAttribute(
                ATTRIBUTE_BUS_INSTANCE);
        pServletRequestEvent.getServletRequest().removeAttribute(
            ATTRIBUTE_BUS_INSTANCE);
        BusFactory.destroyBus(bus);
        // Cleared because a container may reuse the thread for another request, which must not see
        // this one.
        ThreadLocalServletRequest.setServletRequest(null);
    }

    static void contextInitialized(ServletContextEvent pEvent)
    {
        ClassLoader classLoader = ApplicationBus.class.getClassLoader();
        MultipleConfigurator configurator = new MultipleConfigurator();

        // The defaults are inferior. The plugin-config layer and then WEB-INF/request-config are
        // added as dominant layers, in that order.
        configurator
            .addInferiorConfigurator(createClassLoaderConfigurator(
                classLoader,
                "com/drasatia/request/default-config/"));
        configurator
            .addDominantConfigurator(createClassLoaderConfigurator(
                classLoader,
                "com/drasatia/request/plugin-config/"));
        configurator
            .addDominantConfigurator(createResourceConfigurator(
                pEvent.getServletContext(),
                "/WEB-INF/request-config/"));

        // Built once per context and wrapped in a CachingConfigurator, so the layers are not
        // assembled again for each request.
        pEvent.getServletContext().setAttribute(
            ATTRIBUTE_BUS_INSTANCE_CACHE,
            new CachingConfigurator(configurator));
    }

    static void contextDestroyed(ServletContextEvent pEvent)
    {
        // Only the shared configurator is removed. Buses still attached to live requests are left
        // alone.
        pEvent.getServletContext().removeAttribute(
            ATTRIBUTE_BUS_INSTANCE_CACHE);
    }

}
