package com.drasatia.webapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.xredsys.config.InitialBootstrapper;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as it is wired (src/main/webapp, its web.xml and bus configuration) in an embedded
 * Jetty on a free port, and plain HTTP calls against it.
 */
class WebappServer
{
    private final Server mServer = new Server();

    WebappServer() throws Exception
    {
        // the port is known before the webapp starts, for the OAuth2 provider's URL
        ServerConnector connector = new ServerConnector(mServer);
        mServer.addConnector(connector);
        connector.open();
        System.setProperty("com.drasatia.webapp.provider", "http://localhost:" + connector.getLocalPort() + "/provider");
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
        Configuration.ClassList.setServerDefault(mServer).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        mServer.setHandler(context);
        mServer.start();
    }

    /** The webapp once the engine has bootstrapped, so that BootstrapFilter lets requests in. */
    static WebappServer bootstrapped() throws Exception
    {
        WebappServer server = new WebappServer();
        ((InitialBootstrapper) GlobalBus.lookupSafe("/neo/io/content/InitialBootstrapper")).allowIncomingRequests();
        return server;
    }

    void stop() throws Exception
    {
        mServer.stop();
    }

    /** The response to a GET: status, headers and the body. */
    Response get(String pPath, String... pHeaders) throws IOException
    {
        return request("GET", pPath, pHeaders);
    }

    Response post(String pPath, String... pHeaders) throws IOException
    {
        return request("POST", pPath, pHeaders);
    }

    private Response request(String pMethod, String pPath, String... pHeaders) throws IOException
    {
        int port = ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pPath).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(pMethod);
        for (int i = 0; i < pHeaders.length; i += 2)
        {
            connection.setRequestProperty(pHeaders[i], pHeaders[i + 1]);
        }
        Response response = new Response();
        response.mStatus = connection.getResponseCode();
        response.mHeaders = connection.getHeaderFields();
        try (InputStream in = response.mStatus < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            response.mBody = in == null ? new byte[0] : IOUtils.toByteArray(in);
        }
        return response;
    }

    static class Response
    {
        int mStatus;
        Map<String, java.util.List<String>> mHeaders;
        byte[] mBody;

        String header(String pName)
        {
            java.util.List<String> values = mHeaders.get(pName);
            return values == null ? null : values.get(0);
        }

        String text()
        {
            return new String(mBody, StandardCharsets.UTF_8);
        }
    }
}
