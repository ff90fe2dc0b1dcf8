package com.drasatia.servlet;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import neo.nursery.Bus;
import neo.nursery.BusException;
import neo.nursery.BusFactory;
import neo.nursery.FileSystemDepot;
import neo.nursery.GlobalBus;
import neo.nursery.MultipleConfigurator;
import neo.nursery.PropertyFileConfigurator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Creates the {@link Bus} instance that will have the same lifecycle as the
 * {@link ServletContext}.
 * 
 * This class makes requirements on the deployed application bundle. All properties must be located in
 * <code>WEB-INF/classes</code>. A package called <code>com.drasatia.servlet</code> must exist
 * containing all the properties.
 * 
 * The structure looks like this:
 * 
 * <pre>
 * &lt;CLASSPATH-ROOT&gt;/com/
 *    |-- /drasatia/servlet/default-config/
 *    |    `-- mySubdirectoryWithMyOwnConfiguration/
 *    |         `-- service.properties
 *    `-- myNicerCustomerSpecificConfiguration/
 *         `-- myOwnConfigPackage/
 *             `-- service.properties
 * </pre>
 * 
 * In the <b>third</b> and <b>fourth</b> (hint, hint ;-) example the
 * service.properties file will overwrite any other matching (read: same service name) from this
 * package hierarchy and the <code>plugin-config</code> directory, that is, if such a service.properties would
 * exist.
 * 
 * The <code>plugin-config</code> directory will override whatever the <code>default-config</code> directory
 * contains. If you have a service whose implementation resembles the examples shown above and you find
 * the urge to write services like this <emp>at all costs</emp>, please reconsider.
 * Such services should only be deployed in the
 * <code>localconfig</code> directory. Furthermore, the use of symbolic links would most likely work better
 * than the "overwrite plugins" approach.
 *
 */
public class ApplicationBus extends WebappBus {

    private final static Logger mLogger = Logger.getLogger(ApplicationBus.class);

    /**
     * The key is this class's name, so each ServletContext holds at most one application bus.
     */
    static final String ATTRIBUTE_BUS_INSTANCE = ApplicationBus.class.getName();

    /**
     * Returns the bus already stored on the context. If none is stored, one is created with no
     * file-based layer.
     */
    public static Bus getApplicationBus(ServletContext pContext) {
        Bus result = (Bus) pContext.getAttribute(ATTRIBUTE_BUS_INSTANCE);
        if (result == null) {
            result = createApplicationBus(pContext, null);
        }
        return result;
    }

    /**
     * Creates an {@link Bus} instance that inherits from the Global Bus.
     * 
     * @param pContext
     *            The context from where the resources shall be fetched.
     * @param pFileConfigurationLayerPrefix
     *            The file system prefix, under which a {@link File} based
     *            depot will be located. If this string ends with a
     *            File.separator character, no additional File.separator will be
     *            appended to the prefix. This argument can be the empty string
     *            or <code>null</code>, which means no {@link File} based
     *            configuration layer will be added to the composite
     *            configuration.
     * @return A new {@link Bus} instance.
     */
    static synchronized Bus createApplicationBus(ServletContext pContext, String pFileConfigurationLayerPrefix) {
        // Checked again under the class-wide lock, so concurrent first callers share one bus
        // instead of each building their own.
        Bus result = (Bus) pContext.getAttribute(ATTRIBUTE_BUS_INSTANCE);
        if (result == null) {
            String name = createName(pContext);
            ClassLoader classLoader = ApplicationBus.class.getClassLoader();
            MultipleConfigurator mc = new MultipleConfigurator();
            // The shared default-config is the only inferior layer. Every other layer is added as
            // dominant over it.
            mc.addInferiorConfigurator(createClassLoaderConfigurator(classLoader,
                    "com/drasatia/servlet/default-config/"));
            // The name is lower-cased for the package path. Context path "/Shop" gives
            // "com/drasatia/servlet/shop/default-config/".
            mc.addDominantConfigurator(createClassLoaderConfigurator(classLoader,
                    "com/drasatia/servlet/" + name.toLowerCase() + "/default-config/"));
            mc.addDominantConfigurator(createClassLoaderConfigurator(classLoader,
                    "com/drasatia/servlet/" + name.toLowerCase() + "/plugin-config/"));
            mc.addDominantConfigurator(createClassLoaderConfigurator(classLoader,
                    "com/drasatia/servlet/plugin-config/"));
            mc.addDominantConfigurator(createResourceConfigurator(pContext, "/WEB-INF/localconfig/"));

            // Blank covers null, "" and whitespace-only prefixes. None of them adds a file layer.
            if (StringUtils.isBlank(pFileConfigurationLayerPrefix)) {
                mLogger.warn("No fileConfigurationLayerPrefix defined. The FileSystemDepot will NOT be created.");
            } else {
                // A separator is appended only if missing. "/etc/conf" and "/etc/conf/" with name
                // "Shop" both give "/etc/conf" + File.separator + "shop".
                mc.addDominantConfigurator(new PropertyFileConfigurator(new FileSystemDepot(pFileConfigurationLayerPrefix
                        + (pFileConfigurationLayerPrefix.endsWith(File.separator) ? "" : File.separator)
                        + name.toLowerCase())));
            }

            Bus globalBus = null;
            try {
                // A missing GlobalBus is only logged. globalBus stays null and the bus is still
                // created and stored.
                globalBus = GlobalBus.getGlobalBus();
            } catch (BusException pFailedToGetGlobalBus) {
                pContext.log("The application bus could not be connected with the GlobalBus is not available: "
                        + pFailedToGetGlobalBus);
            }
            result = BusFactory.createBus(mc, globalBus, classLoader, "Webapp " + name);
            // Once stored, later getApplicationBus calls return this bus without taking the lock.
            pContext.setAttribute(ATTRIBUTE_BUS_INSTANCE, result);
        }
        return result;
    }

    /**
     * Creates a name for the bean and the package.
     */
    private static String createName(ServletContext pContext) {
        // Context path "/shop" gives "Shop", because only the leading slash is stripped and the
        // first letter upper-cased. The root context "" falls back to the servlet context name,
        // then to toString().
        String result;
        if (pContext.getContextPath() != null && pContext.getContextPath().length() > 0) {
            result = pContext.getContextPath();
            if (result.charAt(0) == '/') {
                result = result.substring(1, result.length());
            }
            result = StringUtils.capitalize(result);
        } else if (pContext.getServletContextName() != null) {
            result = pContext.getServletContextName();
        } else {
            result = pContext.toString();
        }

        return result;
    }

    /**
     * Creates the bus with no file-based configuration layer.
     */
    public void contextInitialized(ServletContextEvent pEvent) {
        getApplicationBus(pEvent.getServletContext());
    }

    /**
     * Destroys the {@link Bus} attached to a servlet context. You must neither
     * ever call this method elsewhere in the code nor upon
     * {@link #contextDestroyed(ServletContextEvent)}. This method is intented
     * to be used in custom implementations of {@link ServletContextListener} if
     * something needs to know the {@link Bus} one last time before it is
     * destroyed. Example code:
     * 
     * <pre>
     * public void contextDestroyed(ServletContextEvent pEvent) {
     *     // get a reference to the bus
     *     Bus bus = ApplicationBus.getApplicationBus(pEvent.getServletContext());
     *     // cleanup any resources related to the thre bus
     *     ...
     *     // remove the bus.
     *     ApplicationBus.destroyApplicationBus(pEvent.getServletContext());
     * }
     * </pre>
     * 
     * @param pServletContext
     *            The servlet context to which the {@link Bus} instance is
     *            attached.
     */
    public static void destroyApplicationBus(ServletContext pServletContext) {
        // The attribute is removed before the bus is destroyed, so a lookup during destruction
        // finds no bus.
        Bus bus = (Bus) pServletContext.getAttribute(ATTRIBUTE_BUS_INSTANCE);
        pServletContext.removeAttribute(ATTRIBUTE_BUS_INSTANCE);
        BusFactory.destroyBus(bus);
    }

}
