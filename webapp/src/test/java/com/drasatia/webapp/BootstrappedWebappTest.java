package com.drasatia.webapp;

import neo.nursery.GlobalBus;
import neo.xredsys.config.InitialBootstrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs a test class's tests against one webapp, started once the engine has bootstrapped.
 */
public abstract class BootstrappedWebappTest
{
    static WebappServer sServer;

    @BeforeClass
    public static void start() throws Exception
    {
        sServer = new WebappServer();
        // the engine has bootstrapped, so BootstrapFilter lets requests in
        ((InitialBootstrapper) GlobalBus.lookupSafe("/neo/io/content/InitialBootstrapper")).allowIncomingRequests();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        sServer.stop();
    }
}
