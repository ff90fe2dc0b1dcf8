/*
 * Builds PropertyFileConfigurators for the ApplicationBus and RequestBus layers, reading from
 * either the classpath (ResourceDepot) or the servlet context's own resources (WebAppDepot).
 * WebAppDepot turns each name and type into the path prefix + name + "." + type.
 */
package com.drasatia.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import neo.nursery.BusException;
import neo.nursery.Configurator;
import neo.nursery.Depot;
import neo.nursery.PropertyFileConfigurator;
import neo.nursery.ResourceDepot;

public class WebappBus {
	protected static Configurator createResourceConfigurator(
			ServletContext pContext, String pPrefix) {
		Depot depot = new WebAppDepot(pContext, pPrefix);
		return new PropertyFileConfigurator(depot);
	}

	protected static Configurator createClassLoaderConfigurator(
			ClassLoader pClassLoader, String pPath) {
		Depot depot = new ResourceDepot(pClassLoader, pPath);
		return new PropertyFileConfigurator(depot);
	}

	/**
	 * Serves configuration files from the web application itself, such as those under /WEB-INF,
	 * rather than from the classpath.
	 */
	private static class WebAppDepot implements Depot {

		private final ServletContext mContext;

		private final String mPrefix;

		public WebAppDepot(ServletContext pContext, String pPrefix) {
			mPrefix = pPrefix;
			mContext = pContext;
		}

		/**
		 * No nested depots are offered, so this returns null for any URI.
		 */
		public Depot getDepot(String pUri) throws BusException {
			return null;
		}

		public InputStream getInputStreamFor(String pName, String pType)
				throws IOException {
			// For example, prefix "/WEB-INF/localconfig/", name "service" and type "properties"
			// give "/WEB-INF/localconfig/service.properties". The result is null if the context
			// has no such resource.
			return mContext.getResourceAsStream(mPrefix + pName + "." + pType);
		}

		public String describe(String pName, String pType) {
            try {
                // A resource that exists is described by its real URL, so log messages point to
                // the actual file.
                URL resource = mContext.getResource(mPrefix + pName + "." + pType);
                if (resource != null) {
                    return resource.toString();
                }
            } catch (MalformedURLException e) {
                // described below
            }
            // If the context has no such resource, or no URL can be formed, the resource is
            // described by context name and path instead.
            return "Web application " + mContext.getServletContextName() + ":" + mPrefix + pName + "." + pType;
		}

        @Override
        public String toString()
        {
            return String.format("WebappDepot: looking for package '%s.*' in the servlet context", mPrefix);
        }
	}

}
