package com.drasatia.servlet;

import com.twelvemonkeys.servlet.ServletConfigException;

import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import neo.nursery.BusException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * @see NurseryServletContextSupport#lookupFromInitParameter(String, Class)
 *
 */

public abstract class HttpServlet extends com.twelvemonkeys.servlet.HttpServlet {
  /**
   * getClass() gives the runtime class, so each subclass logs under its own category.
   */
  protected final Logger mLogger = Logger.getLogger(getClass());
  protected Level mLoggingLevel = Level.INFO;
  private NurseryServletContextSupport mSupport;

  @Override
  public void init(final ServletConfig pConfig) throws ServletException {
    // Built before super.init so lookups work during initialisation. Before init, mSupport is null
    // and lookups throw NullPointerException.
    mSupport = new NurseryServletContextSupport(pConfig);
    super.init(pConfig);
  }

  /**
   * @see NurseryServletContextSupport#lookupFromInitParameter(String, Class)
   * @see com.twelvemonkeys.servlet.HttpServlet
   */
  protected final <T> T lookupFromInitParameter(final String pName, final Class<T> pType)
          throws ServletConfigException {
    return mSupport.lookupFromInitParameter(pName, pType);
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
   * @see NurseryServletContextSupport#lookup(URI, Class)
   */
  protected final <T> T lookup(final String pComponentPath, final Class<T> pType)
          throws BusException {
    // URI.create throws IllegalArgumentException for a malformed path, so bad paths surface as
    // that rather than BusException.
    return mSupport.lookup(URI.create(pComponentPath), pType);
  }

  @Override
  public void log(final String pMessage) {
    // Uses mLoggingLevel, INFO by default. The exception variant always logs at ERROR.
    mLogger.log(mLoggingLevel, pMessage);
  }

  @Override
  public void log(final String pMessage, final Throwable pException) {
    mLogger.error(pMessage, pException);
  }
}
