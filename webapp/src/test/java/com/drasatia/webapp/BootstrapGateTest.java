package com.drasatia.webapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Until the engine is bootstrapped only requests with the bootstrapper's token pass; the
 * BootstrapFilter opens the gate as it stops the first other request.
 */
public class BootstrapGateTest
{
    @Test
    public void onlyTheTokenPassesBeforeBootstrap() throws Exception
    {
        WebappServer server = new WebappServer();
        try
        {
            assertEquals(200, server.get("/index.html?neo.xredsys.config.InitialBootstrapper").mStatus);
            assertEquals(503, server.get("/index.html").mStatus);
            assertEquals(200, server.get("/index.html").mStatus);
        }
        finally
        {
            server.stop();
        }
    }
}
