package com.drasatia.servlet;

import com.twelvemonkeys.servlet.ServletConfigException;
import com.twelvemonkeys.servlet.ServletUtil;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import neo.nursery.Bus;
import neo.nursery.BusException;
import neo.nursery.GlobalBus;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Resolves nursery components on the application or global bus, from a URI or from an init
 * parameter holding one.
 */
class NurseryServletContextSupport {

  private static final String SCHEME_NURSERY = "nursery";

  private final ServletContext mContext;

  private final Map<String, String> mInitParameters;

  public NurseryServletContextSupport(final ServletContext pContext) {
    // Context init parameters are copied once into an unmodifiable map. Later changes to the
    // context are not seen.
    this(pContext, servletContextConfigToMap(pContext));
  }

  public NurseryServletContextSupport(final ServletConfig pConfig) {
    // validate runs first as an argument, so a null config fails with IllegalArgumentException
    // before ServletUtil.asMap is called.
    this(validate(pConfig), ServletUtil.asMap(pConfig));
  }

  private static ServletContext validate(final ServletConfig pConfig) {
    Validate.notNull(pConfig, "ServletConfig may not be null");

    return pConfig.getServletContext();
  }

  public NurseryServletContextSupport(final FilterConfig pConfig) {
    this(validate(pConfig), ServletUtil.asMap(pConfig));
  }

  private static ServletContext validate(final FilterConfig pConfig) {
    Validate.notNull(pConfig, "FilterConfig may not be null");

    return pConfig.getServletContext();
  }

  private NurseryServletContextSupport(final ServletContext pContext,
                                       final Map<String, String> pMap) {
    // Validate.notNull throws IllegalArgumentException with the given message.
    Validate.notNull(pContext, "servlet context may not be null");
    Validate.notNull(pMap, "init parameters may not be null");

    mContext = pContext;
    mInitParameters = pMap;
  }

  private static Map<String, String> servletContextConfigToMap(final ServletContext pContext) {
    Map<String, String> parameters = new HashMap<String, String>();

    List<String> names = Collections.list(pContext.getInitParameterNames());
    for (String name : names) {
      parameters.put(name, pContext.getInitParameter(name));
    }

    return Collections.unmodifiableMap(parameters);
  }

  Bus getApplicationBus() {
    return ApplicationBus.getApplicationBus(mContext);
  }

  private String getInitParameter(final String pName) {
    return mInitParameters.get(pName);
  }

  /**
   * The init-parameter containing the component lookup must be configured with the nursery scheme
   * <p>Like this:
   * <pre>
   * ...
   * &lt;init-param>
   *   &lt;param-name>/global/search/result-presentation&lt;/param-name>
   *   &lt;param-value>nursery://global:/products&lt;/param-value>
   * &lt;/init-param>
   * ...
   * </pre>
   */
  protected final <T> T lookupFromInitParameter(final String pName, final Class<T> pType)
          throws ServletConfigException {
    Validate.notNull(pName, "init-param may not be null");
    Validate.notNull(pType, "Type may not be null");

    String param = getInitParameter(pName);
    if (param == null) {
      throw new ServletConfigException("init-param \"" + pName + "\" is not configured");
    }

    // A malformed value makes URI.create throw IllegalArgumentException, not
    // ServletConfigException.
    URI uri = URI.create(param);
    if (uri == null) {
      throw new ServletConfigException("init-param cannot be parsed to an URI");
    }

    if (!SCHEME_NURSERY.equals((uri.getScheme()))) {
      throw new ServletConfigException("init-param \"" + pName + "\" does not have Nursery URI scheme: " + param);
    }


    try {
      // Lookup failures are rethrown as ServletConfigException, so callers handle a single
      // configuration error type.
      return lookup(uri, pType);
    } catch (final BusException be) {
      throw new ServletConfigException(be);
    }
  }

  /**
   * Looks up a component by the given component path.
   * <p>
   * The component path is a URI that specifies the component to be looked up.
   * <p>
   * The URI authority part must either be absent or <code>//global</code>. If absent, the component
   * is looked up within the application bus. If present, the component is looked up within the
   * global bus. Only the path part of the URI is used for the lookup.
   *
   * @param pComponentPath the path to the component to lookup.
   * @param pType          the expected component type.
   * @return the component looked up, cast to the given type.
   * @throws BusException if the component could not be looked up or the authority is not allowed
   * @see ApplicationBus
   * @see GlobalBus
   */
  protected final <T> T lookup(final URI pComponentPath, final Class<T> pType)
          throws BusException {
    Validate.notNull(pComponentPath, "Component path may not be null");
    Validate.notNull(pType, "Type may not be null");

    Object component;
    // "//global" is expected as authority part
    if ("global".equals(pComponentPath.getAuthority())) {
      // NB: it is important that we here only pass the path part of the URI without authority.
      component = GlobalBus.getGlobalBus().lookup(pComponentPath.getPath());
    } else if (StringUtils.isEmpty(pComponentPath.getAuthority())) {
      // Covers a null or empty authority, e.g. "/a/b" or "nursery:/a/b", which resolve on the
      // application bus.
      component = getApplicationBus().lookup(pComponentPath.getPath());
    } else {
      // if another authority, fail
      throw new BusException(String.format(
              "Only global authority (\"//global\") or no authority part allowed:"
                      + " %s (%s)", pComponentPath.getAuthority(), pComponentPath));
    }

    // A component of the wrong type throws ClassCastException. A null component is returned as
    // null.
    return pType.cast(component);
  }
}
