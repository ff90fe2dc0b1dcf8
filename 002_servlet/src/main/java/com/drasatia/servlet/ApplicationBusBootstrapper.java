package com.drasatia.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * A simple base class that subclasses can extend to implement a Webapp specific application bootstrapper.
 * By doing this, the bean and packagenames will be more correct and logically related to the application.
 *
 */
public abstract class ApplicationBusBootstrapper implements ServletContextListener {

    /**
     * {@inheritDoc}
     */
    public void contextInitialized(ServletContextEvent pEvent) {
        // If a bus is already stored on the context, it is kept and this configuration root is
        // ignored.
        ApplicationBus.createApplicationBus(pEvent.getServletContext(), getApplicationBusConfigurationRoot());
    }

    /**
     * Returns the application bus configuration root path
     * 
     * @return the application bus configuration root path
     */
    protected abstract String getApplicationBusConfigurationRoot();

    /**
     * {@inheritDoc}
     */
    public void contextDestroyed(ServletContextEvent pEvent) {
        // Only IllegalStateException is swallowed here. Any other runtime exception still reaches
        // the container.
        try {
            ApplicationBus.destroyApplicationBus(pEvent.getServletContext());
        } catch (IllegalStateException pCaught) {
            // We're forced to swallow any shutdown errors here, because the
            // servlet container will dispose our context anyway. Manifesting
            // any
            // errors may lead to startup problems later on. (unwanted).
        }
    }

}
