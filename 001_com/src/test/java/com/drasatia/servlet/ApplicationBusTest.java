/*
 * Tests the application bus that an ApplicationBusBootstrapper builds over a mock servlet context.
 * Before each test, a fresh context is rooted at a test webapp directory and the bootstrapper
 * reads its bus files from a test directory; after each test, the context is destroyed. The tests
 * look components up on that bus and fall back to the global bus. They also resolve "nursery:"
 * init parameters through NurseryServletContextSupport, and repeat the same lookups from inside a
 * NurseryAwareServletContextListener subclass.
 */
package com.drasatia.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.servlet.auth.CompositeAuthSchemeFactory;
import com.drasatia.servlet.auth.ng.NGCookieSchemeFactory;
import com.drasatia.servlet.captcha.CaptchaProviderFactory;
import com.drasatia.servlet.captcha.ReCaptchaProvider;
import com.twelvemonkeys.servlet.ServletConfigException;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;

import neo.nursery.Bus;
import neo.nursery.BusException;
import neo.nursery.GlobalBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

/**
 * The application bus a bootstrapper creates over the servlet context, its layers, and the
 * lookups of {@link NurseryServletContextSupport}.
 */
public class ApplicationBusTest {

    private MockServletContext mContext;

    private ApplicationBusBootstrapper mBootstrapper;

    @Before
    public void startContext() {
        // The FileSystemResourceLoader makes context resource paths resolve as files under this
        // directory, relative to the working directory.
        mContext = new MockServletContext("src/test/resources/bus-webapp", new FileSystemResourceLoader());
        // The context path gives the webapp name, which the first test relies on to pick the
        // webapp-named default-config that yields public key "shop".
        mContext.setContextPath("/shop");
        mBootstrapper = new ApplicationBusBootstrapper() {
            // The override points the bootstrapper at test bus files instead of its own
            // configuration root.
            @Override
            protected String getApplicationBusConfigurationRoot() {
                return "src/test/resources/bus-files";
            }
        };
        // This must run before any ApplicationBus.getApplicationBus(mContext) call, because the
        // tests read the bus from the initialized context.
        mBootstrapper.contextInitialized(new ServletContextEvent(mContext));
    }

    @After
    public void stopContext() {
        // Destroying the context ends this test's bus, and the next test's @Before builds a new
        // one.
        mBootstrapper.contextDestroyed(new ServletContextEvent(mContext));
    }

    @Test
    public void componentsResolveFromTheLayersDominantOverInferior() throws Exception {
        Bus bus = ApplicationBus.getApplicationBus(mContext);
        CaptchaProviderFactory factory = (CaptchaProviderFactory) bus.lookup("/captcha/Factory");
        ReCaptchaProvider provider = (ReCaptchaProvider) factory.getCaptchaProvider();
        // The factory's provider is the very instance found under "captcha/ReCaptcha", so names
        // with and without a leading slash reach the same component.
        assertSame(provider, bus.lookup("captcha/ReCaptcha"));
        // the webapp-named default-config over the shared one, the file layer over plugin-config
        assertEquals("shop", provider.getPublicKey());
        assertEquals("file", provider.getPrivateKey());

        // @Inject fields from default-config and /WEB-INF/localconfig; the adder gets the same instance
        NGCookieSchemeFactory ng = (NGCookieSchemeFactory) bus.lookup("/auth/NGCookie");
        assertSame(ng, ((CompositeAuthSchemeFactory) bus.lookup("/auth/Composite")).getCookieSchemeFactories().get(0));
        Cookie[] cookies = {new Cookie("user", "u"), new Cookie("token", "t"), new Cookie("local", "l")};
        // Only two of the three cookies are extracted, and one of the two is "local".
        assertEquals(2, ng.extractCookies(cookies).size());
        assertTrue(ng.extractCookies(cookies).containsKey("local"));

        // a name no application layer defines comes from the global bus
        assertSame(GlobalBus.lookupSafe("/test/GlobalFactory"), bus.lookup("/test/GlobalFactory"));
        // lookupSafe answers null for a null name instead of throwing.
        assertEquals(null, GlobalBus.lookupSafe(null));
        // Unlike lookupSafe, lookup throws BusException for a name that no layer or the global bus
        // defines; fail() runs only if it returns.
        try {
            bus.lookup("/no/Such");
            fail();
        } catch (BusException expected) {
        }
    }

    @Test
    public void nurseryInitParametersResolveOnTheApplicationOrGlobalBus() throws Exception {
        // The four values cover: a path with no authority, the global authority, a foreign scheme,
        // and an authority other than "global".
        mContext.addInitParameter("local", "nursery:/captcha/Factory");
        mContext.addInitParameter("global", "nursery://global/test/GlobalFactory");
        mContext.addInitParameter("http", "http://global/test/GlobalFactory");
        mContext.addInitParameter("other", "nursery://other/test/GlobalFactory");
        NurseryServletContextSupport support = new NurseryServletContextSupport(mContext);

        // A "nursery:" value with no authority resolves on the application bus, while "//global"
        // resolves on the global bus.
        assertSame(ApplicationBus.getApplicationBus(mContext).lookup("/captcha/Factory"),
                support.lookupFromInitParameter("local", CaptchaProviderFactory.class));
        assertSame(GlobalBus.getGlobalBus().lookup("/test/GlobalFactory"),
                support.lookupFromInitParameter("global", CaptchaProviderFactory.class));
        // "missing" was never added, so the error names the absent init-param.
        assertFails(support, "missing", "init-param \"missing\" is not configured");
        assertFails(support, "http", "does not have Nursery URI scheme: http://global/test/GlobalFactory");
        assertFails(support, "other", "Only global authority (\"//global\") or no authority part allowed: other");
    }

    @Test
    public void aContextListenerSubclassLooksComponentsUp() {
        mContext.addInitParameter("factory", "nursery://global/test/GlobalFactory");
        // The anonymous listener cannot assign captured locals, so it hands its two results back
        // through this array.
        final Object[] found = new Object[2];
        new NurseryAwareServletContextListener() {
            @Override
            protected void onContextInitialized(ServletContextEvent pEvent) {
                try {
                    found[0] = lookup("/captcha/Factory", CaptchaProviderFactory.class);
                    found[1] = lookupFromInitParameter("factory", CaptchaProviderFactory.class);
                } catch (Exception e) {
                    // Lookup failures are rethrown unchecked so that they surface as a test error
                    // rather than being swallowed.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            protected void onContextDestroyed(ServletContextEvent pEvent) {
            }
        }.contextInitialized(new ServletContextEvent(mContext));
        assertNotNull(((CaptchaProviderFactory) found[0]).getCaptchaProvider());
        assertSame(GlobalBus.lookupSafe("/test/GlobalFactory"), found[1]);
    }

    /**
     * Checks that the lookup throws ServletConfigException and that the expected text appears in
     * the cause's message when there is a cause, otherwise in the exception's own message.
     */
    private static void assertFails(NurseryServletContextSupport pSupport, String pName, String pMessage) {
        try {
            pSupport.lookupFromInitParameter(pName, Object.class);
            fail(pName);
        } catch (ServletConfigException e) {
            String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
            assertTrue(message, message.contains(pMessage));
        }
    }
}
