package com.drasatia.webapp;

import com.drasatia.servlet.RequestBusBootstrapper;

/**
 * The deployment's bus bootstrapper: the application bus's file layer lies under the directory
 * named by the <code>com.drasatia.webapp.configurationRoot</code> system property.
 */
public class WebappBusBootstrapper extends RequestBusBootstrapper
{
    protected String getApplicationBusConfigurationRoot()
    {
        return System.getProperty("com.drasatia.webapp.configurationRoot");
    }
}
