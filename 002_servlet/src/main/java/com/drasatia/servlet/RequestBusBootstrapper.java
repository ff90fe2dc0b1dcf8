package com.drasatia.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * This class is responsible for handling the request level bus. Each request gets its own unique
 * bus that inherits from the application bus.
 * 
 */
public abstract class RequestBusBootstrapper extends ApplicationBusBootstrapper
    implements ServletRequestListener
{

    public RequestBusBootstrapper()
    {
        super();
    }

    public void requestInitialized(ServletRequestEvent pServletRequestEvent)
    {
        RequestBus.requestInitialized(pServletRequestEvent);
    }

    public void requestDestroyed(ServletRequestEvent pServletRequestEvent)
    {
        RequestBus.requestDestroyed(pServletRequestEvent);
    }

    public void contextInitialized(ServletContextEvent pEvent)
    {
        // The application bus and configurator cache are both set up before any request bus is
        // created.
        super.contextInitialized(pEvent);
        RequestBus.contextInitialized(pEvent);
    }

    public void contextDestroyed(ServletContextEvent pEvent)
    {
        // Teardown runs in reverse: the request cache goes first, then the application bus is
        // destroyed.
        RequestBus.contextDestroyed(pEvent);
        super.contextDestroyed(pEvent);
    }

}
