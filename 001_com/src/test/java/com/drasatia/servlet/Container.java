package com.drasatia.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * An embedded Jetty on a free port with one servlet context, whose first filter plays the
 * engine's pipeline: it puts {@link #mAttributes} on each request, and keeps the request's
 * attributes as the chain left them in {@link #mSeen}. Tests add their filters and servlets to
 * {@link #mContext}, then {@link #start()}.
 */
public class Container {

    public final Map<String, Object> mAttributes = new HashMap<String, Object>();

    /** The attributes of the last request, once the chain has returned. */
    public Map<String, Object> mSeen;

    private final BlockingQueue<Map<String, Object>> mHandled = new LinkedBlockingQueue<Map<String, Object>>();

    public final ServletContextHandler mContext = new ServletContextHandler();

    private final Server mServer = new Server(0);

    public Container() {
        mContext.addFilter(new FilterHolder((Filter) (pRequest, pResponse, pChain) -> {
            mAttributes.forEach(pRequest::setAttribute);
            Map<String, Object> seen = new HashMap<String, Object>();
            try {
                pChain.doFilter(pRequest, pResponse);
            } finally {
                for (String name : Collections.list(pRequest.getAttributeNames())) {
                    seen.put(name, pRequest.getAttribute(name));
                }
                mHandled.add(seen);
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        mServer.setHandler(mContext);
    }

    public void start() throws Exception {
        mServer.start();
    }

    public void stop() throws Exception {
        mServer.stop();
    }

    /** Sends a request with the given header names and values. */
    public Response request(String pMethod, String pPath, String... pHeaders) throws IOException {
        int port = ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pPath).openConnection();
        connection.setRequestMethod(pMethod);
        for (int i = 0; i < pHeaders.length; i += 2) {
            connection.setRequestProperty(pHeaders[i], pHeaders[i + 1]);
        }
        Response response = new Response();
        response.mStatus = connection.getResponseCode();
        response.mConnection = connection;
        try (InputStream in = response.mStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            response.mBody = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        // the client may have the response before the chain has returned
        try {
            mSeen = mHandled.poll(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return response;
    }

    /** Status, headers and body of a response. */
    public static class Response {

        public int mStatus;

        public String mBody;

        private HttpURLConnection mConnection;

        public String header(String pName) {
            return mConnection.getHeaderField(pName);
        }
    }
}
