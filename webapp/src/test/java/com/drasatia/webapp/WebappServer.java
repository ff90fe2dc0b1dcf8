package com.drasatia.webapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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
        // and for the base of the URLs MailFormSender mails, in jetty-web.xml
        System.setProperty("jetty.http.port", Integer.toString(connector.getLocalPort()));
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/(apache-jsp|struts)-[^/]*\\.jar$");
        Configuration.ClassList.setServerDefault(mServer).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        mServer.setHandler(context);
        mServer.start();
    }

    void stop() throws Exception
    {
        mServer.stop();
    }

    String url(String pPath)
    {
        return "http://localhost:" + ((ServerConnector) mServer.getConnectors()[0]).getLocalPort() + pPath;
    }

    /** The response to a GET: status, headers and the body as text. */
    Response get(String pPath, String... pHeaders) throws IOException
    {
        return post(pPath, null, pHeaders);
    }

    /** The response to a POST of the form-encoded pForm, or to a GET when pForm is null. */
    Response post(String pPath, String pForm, String... pHeaders) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(pPath)).openConnection();
        connection.setInstanceFollowRedirects(false);
        for (int i = 0; i < pHeaders.length; i += 2)
        {
            connection.setRequestProperty(pHeaders[i], pHeaders[i + 1]);
        }
        if (pForm != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(pForm.getBytes(StandardCharsets.UTF_8));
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
